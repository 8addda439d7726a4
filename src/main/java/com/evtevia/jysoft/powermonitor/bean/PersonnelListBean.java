package com.evtevia.jysoft.powermonitor.bean;

import java.io.Serializable;

/**
 * 身份证（人员）信息
 */
public class PersonnelListBean implements Serializable {
    /**
     * serialVersionUID is pinned at 1L. Changing it makes previously serialized instances fail
     * with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String gender;
    private String race;
    private String address;
    /**
     * The number is kept as a String. Converting it to a number would drop leading zeros and fail
     * on non-digit characters.
     */
    private String idcardNumber;
    /**
     * Bean mappers derive the property name inssuedBy from these accessors. Renaming the getter or
     * setter changes the key that is read or written.
     */
    private String inssuedBy;
    /**
     * Both validity dates stay 0 when the source gives none, so 0 means unset rather than a real
     * date.
     */
    private long validDateStart;
    private long validDateEnd;
    private String idcardImg;
    private String faceImg;
    /**
     * creatorId and createDate have setters only. creator is the readable field.
     */
    private String creatorId;
    private long createDate;
    private int faceId;
    private String creator;

    public PersonnelListBean() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getRace() {
        return race;
    }

    public void setRace(String race) {
        this.race = race;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getIdcardNumber() {
        return idcardNumber;
    }

    public void setIdcardNumber(String idcardNumber) {
        this.idcardNumber = idcardNumber;
    }

    public String getInssuedBy() {
        return inssuedBy;
    }

    public void setInssuedBy(String inssuedBy) {
        this.inssuedBy = inssuedBy;
    }

    public long getValidDateStart() {
        return validDateStart;
    }

    public void setValidDateStart(long validDateStart) {
        this.validDateStart = validDateStart;
    }

    public long getValidDateEnd() {
        return validDateEnd;
    }

    public void setValidDateEnd(long validDateEnd) {
        this.validDateEnd = validDateEnd;
    }

    public String getIdcardImg() {
        return idcardImg;
    }

    public void setIdcardImg(String idcardImg) {
        this.idcardImg = idcardImg;
    }

    public String getFaceImg() {
        return faceImg;
    }

    public void setFaceImg(String faceImg) {
        this.faceImg = faceImg;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public int getFaceId() {
        return faceId;
    }

    public void setFaceId(int faceId) {
        this.faceId = faceId;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }
}
