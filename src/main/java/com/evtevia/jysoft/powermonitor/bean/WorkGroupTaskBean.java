/*
 * Holds 44 fields and implements Parcelable so an instance can travel in an Android Parcel.
 * writeToParcel writes 43 of them in a fixed order, and the protected Parcel constructor, reached
 * through CREATOR.createFromParcel, reads them back in exactly that order. currentLoc is the one
 * field left out of that round trip. The getters and setters only read or write their field, so
 * keeping the write and read sequences identical is the main rule when changing this class.
 */
package com.evtevia.jysoft.powermonitor.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class WorkGroupTaskBean implements Parcelable {
	/**
	 * Leaves every String and the currentLoc reference null and every number 0 until setters run.
	 */
	public WorkGroupTaskBean() {
	}

	/**
	 * A Parcel holds values without names or tags, so each read takes the next value in the stream
	 * and this sequence must mirror writeToParcel exactly: 31 strings, 9 longs, 1 double and 2
	 * ints in the same positions. If, for example, the readLong for planBeginDate were moved above
	 * the readString for address, address and every field after it would receive data written for
	 * another field.
	 */
	protected WorkGroupTaskBean(Parcel in) {
		id = in.readString();
		workId = in.readString();
		orgId = in.readString();
		workAreaName = in.readString();
		teamName = in.readString();
		cityOrgId = in.readString();
		cityOrgName = in.readString();
		countyOrgId = in.readString();
		countyOrgName = in.readString();
		workSheetNo = in.readString();
		workNoType = in.readString();
		chargeUid = in.readString();
		chargeName = in.readString();
		chargePhone = in.readString();
		address = in.readString();
		// The switch from strings to longs here lines up with the four consecutive writeLong
		// calls; a readString in this slot would misread the stream.
		planBeginDate = in.readLong();
		planEndDate = in.readLong();
		beginDate = in.readLong();
		endDate = in.readLong();
		beginGeo = in.readString();
		endGeo = in.readString();
		currentGeo = in.readString();
		latestBeginDate = in.readLong();
		latestEndDate = in.readLong();
		latestBeginGeo = in.readString();
		latestEndGeo = in.readString();
		workDuration = in.readLong();
		// The only double, paired with writeDouble at the same position in writeToParcel.
		maxDistance = in.readDouble();
		status = in.readInt();
		createTime = in.readLong();
		modifyTime = in.readLong();
		files = in.readString();
		work_number = in.readString();
		team_number = in.readString();
        devices = in.readString();
        inspectFaces = in.readString();
        insideStatus = in.readString();
        // Read as an int between two string reads, matching writeInt(source) in writeToParcel.
        source = in.readInt();
        place = in.readString();
        teamWorkers = in.readString();
        riskLevel = in.readString();
        poweroff = in.readString();//是否需要停电
        // The final read; anything appended to writeToParcel must be read after this line.
        sfbdc = in.readString();//是否需要不动产领证
	}

	/**
	 * Declaration order plays no part in parceling; only the order in writeToParcel and the Parcel
	 * constructor counts, which for example places cityOrgName right after cityOrgId although it
	 * is declared much further down.
	 */
	private String id;//主键
	private String workId;
	private String orgId;//供电公司ID
	private String workAreaName;
	private String teamName;//班组名称
	private String cityOrgId;//地市供电单位ID
	private String countyOrgId;//区县供电单位ID
	private String workSheetNo;//工作票１
	private String workNoType;
	private String chargeUid;
	private String chargeName;//工作负责人
	private String address;//作业地址
	private long planBeginDate;//计划开工时钟
	private long planEndDate;//计划完工时钟
	private long beginDate;//开工时钟
	private long endDate;//完工时钟
	private String beginGeo;//开工经纬度
	private String endGeo;//完工经纬度
	private String currentGeo;//当前经纬度
	private long latestBeginDate;//最近一次开工时间
	private long latestEndDate;//最近一次完工时间
	private String latestBeginGeo;//最近一次开工经纬度
	private String latestEndGeo;//最近一次完工经纬度
	private long workDuration;//施工时长	day/hour/minute
	private double maxDistance;//最大偏移量	单位：km

	private int status;//工单状态
	private long createTime;//创建时间
	private long modifyTime;//修改时间
	private String cityOrgName;//地市供电单位名称
	private String countyOrgName;//区县供电单位名称
	/**
	 * Neither written to nor read from the Parcel, so a bean rebuilt through CREATOR has
	 * currentLoc null even when the sender had set it.
	 */
	private CoordinateBean currentLoc;//当前位置
	private String files;//工单图片路径
	private String chargePhone;

	private String work_number;
	private String team_number;
	private String devices;
	private String inspectFaces;
    private String insideStatus;//工单内部状态（例如：工单被下发至地县级单位,一级管控）
	/**
	 * An int, so it reads 0 when unset, and that 0 is parceled like any other value through
	 * writeInt and readInt.
	 */
	private int source;
    private String place;
    private String teamWorkers;
    private String riskLevel;
    private String poweroff;
    private String sfbdc;


	public String getWork_number() {
		return work_number;
	}

	public void setWork_number(String work_number) {
        this.work_number = work_number;
	}

	public String getTeam_number() {
		return team_number;
	}

	public void setTeam_number(String team_number) {
        this.team_number = team_number;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getWorkId() {
		return workId;
	}

	public void setWorkId(String workId) {
		this.workId = workId;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getWorkAreaName() {
		return workAreaName;
	}

	public void setWorkAreaName(String workAreaName) {
		this.workAreaName = workAreaName;
	}

	public String getTeamName() {
		return teamName;
	}

	public void setTeamName(String teamName) {
		this.teamName = teamName;
	}

	public String getCityOrgId() {
		return cityOrgId;
	}

	public void setCityOrgId(String cityOrgId) {
		this.cityOrgId = cityOrgId;
	}

	public String getCountyOrgId() {
		return countyOrgId;
	}

	public void setCountyOrgId(String countyOrgId) {
		this.countyOrgId = countyOrgId;
	}

	public String getWorkSheetNo() {
		return workSheetNo;
	}

	public void setWorkSheetNo(String workSheetNo) {
		this.workSheetNo = workSheetNo;
	}

	public String getWorkNoType() {
		return workNoType;
	}

	public void setWorkNoType(String workNoType) {
		this.workNoType = workNoType;
	}

	public String getChargeUid() {
		return chargeUid;
	}

	public void setChargeUid(String chargeUid) {
		this.chargeUid = chargeUid;
	}

	public String getChargeName() {
		return chargeName;
	}

	public void setChargeName(String chargeName) {
		this.chargeName = chargeName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public long getPlanBeginDate() {
		return planBeginDate;
	}

	public void setPlanBeginDate(long planBeginDate) {
		this.planBeginDate = planBeginDate;
	}

	public long getPlanEndDate() {
		return planEndDate;
	}

	public void setPlanEndDate(long planEndDate) {
		this.planEndDate = planEndDate;
	}

	public long getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(long beginDate) {
		this.beginDate = beginDate;
	}

	public long getEndDate() {
		return endDate;
	}

	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}

	public String getBeginGeo() {
		return beginGeo;
	}

	public void setBeginGeo(String beginGeo) {
		this.beginGeo = beginGeo;
	}

	public String getEndGeo() {
		return endGeo;
	}

	public void setEndGeo(String endGeo) {
		this.endGeo = endGeo;
	}

	public String getCurrentGeo() {
		return currentGeo;
	}

	public void setCurrentGeo(String currentGeo) {
		this.currentGeo = currentGeo;
	}

	public long getLatestBeginDate() {
		return latestBeginDate;
	}

	public void setLatestBeginDate(long latestBeginDate) {
		this.latestBeginDate = latestBeginDate;
	}

	public long getLatestEndDate() {
		return latestEndDate;
	}

	public void setLatestEndDate(long latestEndDate) {
		this.latestEndDate = latestEndDate;
	}

	public String getLatestBeginGeo() {
		return latestBeginGeo;
	}

	public void setLatestBeginGeo(String latestBeginGeo) {
		this.latestBeginGeo = latestBeginGeo;
	}

	public String getLatestEndGeo() {
		return latestEndGeo;
	}

	public void setLatestEndGeo(String latestEndGeo) {
		this.latestEndGeo = latestEndGeo;
	}

	public long getWorkDuration() {
		return workDuration;
	}

	public void setWorkDuration(long workDuration) {
		this.workDuration = workDuration;
	}

	public double getMaxDistance() {
		return maxDistance;
	}

	public void setMaxDistance(double maxDistance) {
		this.maxDistance = maxDistance;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(long modifyTime) {
		this.modifyTime = modifyTime;
	}

	public String getCityOrgName() {
		return cityOrgName;
	}

	public void setCityOrgName(String cityOrgName) {
		this.cityOrgName = cityOrgName;
	}

	public String getCountyOrgName() {
		return countyOrgName;
	}

	public void setCountyOrgName(String countyOrgName) {
		this.countyOrgName = countyOrgName;
	}

	/**
	 * Returns only what setCurrentLoc stored on this same object; a copy rebuilt from a Parcel
	 * returns null here.
	 */
	public CoordinateBean getCurrentLoc() {
		return currentLoc;
	}

	public void setCurrentLoc(CoordinateBean currentLoc) {
		this.currentLoc = currentLoc;
	}

	public String getFiles() {
		return files;
	}

	public void setFiles(String files) {
		this.files = files;
	}

	public String getChargePhone() {
		return chargePhone;
	}

	public void setChargePhone(String chargePhone) {
		this.chargePhone = chargePhone;
	}

	public String getDevices() {
		return devices;
	}

	public void setDevices(String devices) {
		this.devices = devices;
	}

	public String getInspectFaces() {
		return inspectFaces;
	}

	public void setInspectFaces(String inspectFaces) {
		this.inspectFaces = inspectFaces;
	}

	public String getInsideStatus() {
		return insideStatus;
	}

	public void setInsideStatus(String insideStatus) {
		this.insideStatus = insideStatus;
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getTeamWorkers() {
        return teamWorkers;
    }

    public void setTeamWorkers(String teamWorkers) {
        this.teamWorkers = teamWorkers;
    }

    public String getRiskLevel() {
        return riskLevel;
    }

    public void setRiskLevel(String riskLevel) {
        this.riskLevel = riskLevel;
    }

    public String getPoweroff() {
        return poweroff;
    }

    /**
     * Kept as free text rather than a boolean, so whatever string the caller passes is stored and
     * parceled unchanged.
     */
    public void setPoweroff(String poweroff) {
        this.poweroff = poweroff;
    }

    public String getSfbdc() {
        return sfbdc;
    }

    public void setSfbdc(String sfbdc) {
        this.sfbdc = sfbdc;
    }

    /**
     * Returns 0 because no field is a file descriptor, the case the describeContents flag exists
     * to report.
     */
    @Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes 43 values in the order the Parcel constructor reads them; flags is never consulted,
	 * and writeString accepts null, which readString then returns as null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(workId);
		dest.writeString(orgId);
		dest.writeString(workAreaName);
		dest.writeString(teamName);
		dest.writeString(cityOrgId);
		dest.writeString(cityOrgName);
		dest.writeString(countyOrgId);
		dest.writeString(countyOrgName);
		dest.writeString(workSheetNo);
		dest.writeString(workNoType);
		dest.writeString(chargeUid);
		dest.writeString(chargeName);
		dest.writeString(chargePhone);
		dest.writeString(address);
		// Unset times are written as 0, so after the round trip a receiver cannot tell an unset
		// time from a real 0.
		dest.writeLong(planBeginDate);
		dest.writeLong(planEndDate);
		dest.writeLong(beginDate);
		dest.writeLong(endDate);
		dest.writeString(beginGeo);
		dest.writeString(endGeo);
		dest.writeString(currentGeo);
		dest.writeLong(latestBeginDate);
		dest.writeLong(latestEndDate);
		dest.writeString(latestBeginGeo);
		dest.writeString(latestEndGeo);
		dest.writeLong(workDuration);
		dest.writeDouble(maxDistance);
		dest.writeInt(status);
		dest.writeLong(createTime);
		dest.writeLong(modifyTime);
		dest.writeString(files);
		dest.writeString(work_number);
		dest.writeString(team_number);
        dest.writeString(devices);
        dest.writeString(inspectFaces);
        dest.writeString(insideStatus);
        dest.writeInt(source);
        dest.writeString(place);
        dest.writeString(teamWorkers);
        dest.writeString(riskLevel);
        dest.writeString(poweroff);
        // Must stay the last write unless a matching read is added at the same position at the end
        // of the Parcel constructor.
        dest.writeString(sfbdc);
	}

	/**
	 * Android finds the Parcelable creator through a public static field named CREATOR, so its
	 * name and modifiers must stay as they are.
	 */
	public static final Creator<WorkGroupTaskBean> CREATOR = new Creator<WorkGroupTaskBean>() {
		@Override
		public WorkGroupTaskBean createFromParcel(Parcel in) {
			// Delegates to the protected constructor, which holds the read order.
			return new WorkGroupTaskBean(in);
		}

		@Override
		public WorkGroupTaskBean[] newArray(int size) {
			// Returns an array of the requested size with every slot null for the caller to fill.
			return new WorkGroupTaskBean[size];
		}
	};

}
