/*
 * Turns numeric error codes into Chinese hint text for display. Callers only go through
 * getErrorHint, which builds the static SparseArray the first time it is called, fills it through
 * initHints, and then reads from it. A code with no entry yields a generic unknown-code message
 * that includes the number, so the method never returns null. Three SDK-side codes sit above the
 * server-side ranges, and they are registered alongside them in the same map.
 */
package com.selravia.sdk.common;

import android.util.SparseArray;

public class ErrorCode {

	/**
	 * Equals the 0x0000 key registered in initHints, so getErrorHint(SUCCESS) returns the success
	 * hint.
	 */
	public static final int SUCCESS = 0;
	/**
	 * The underscores are only Java digit separators. These values are far above the highest table
	 * key, 0x9014, so they cannot overlap a server code. The fields are not final, and initHints
	 * reads their values when the table is first built, so assigning a new value before that
	 * changes the key that gets registered.
	 */
	public static int ERROR_LOGIN_MPU = 0x0F_F001;
	public static int ERROR_LOGIN_MCU = 0x0F_F002;
	public static int ERROR_RES_EMPTY = 0x0F_F100;
    /**
     * 	<p>
     * 		获取错误提示信息。<br/>
     * 	</p>
     * 	@param errorCode 错误代码。
     * 	@return 错误提示信息。
     */
	public static String getErrorHint(int errorCode) {
		// The table is created on the first lookup only. It must be allocated before initHints
		// runs, because initHints writes into the field directly and would fail on null.
		if(hints == null) {
			hints = new SparseArray<String>();
			initHints();
		}
		// SparseArray.get returns null for a key that was never put, and that null selects the
		// fallback below.
		String hint = hints.get(errorCode);
		if(hint == null) {
			// The code is concatenated as a decimal int, so getErrorHint(0x1234) returns
			// "未知错误代码(4660)".
			hint = "未知错误代码(" + errorCode + ")";
		}
		return hint;
	}
	
	/**
	 * Must only run after hints is allocated. Entries are grouped by hex range, and the same text
	 * may sit under several keys: "密码错误" appears at 0x2501, 0x6132 and 0x9002, because the map is
	 * keyed by code alone.
	 */
	private static void initHints() {
    	hints.put(0x0000, "操作成功");
    	hints.put(0x0001, "请求报文不正确");
    	hints.put(0x0002, "请求ACTION不存在");
    	
    	hints.put(0x1801, "设置值与实际值不匹配");
    	hints.put(0x1802, "属性不支持");
    	hints.put(0x1803, "没有读权限或者不支持读操作");
    	hints.put(0x1804, "没有控制权限");
    	hints.put(0x1805, "不支持交叠，覆盖前面操作");
    	hints.put(0x1806, "资源耗尽，操作失败");
    	hints.put(0x1807, "非法的资源");
    	hints.put(0x1808, "非法的参数（属性值）");
    	hints.put(0x1809, "非法的消息体格式");
    	// Keys are hex literals. 0x1810 is 6160, while 0x1809 is 6153, so the values between them
    	// have no entry and get the unknown-code text.
    	hints.put(0x1810, "数据流量或时间不足");
    	hints.put(0x1880, "路由器模式导致申请流失败");
    	hints.put(0x1881, "该流已被禁用");
    	hints.put(0x1882, "通道不在线");
    	hints.put(0x1883, "功能路由失败");
    	hints.put(0x1884, "请求超时");
    	
    	hints.put(0x2201, "错误的消息体格式");
    	hints.put(0x2202, "错误的参数（属性值）");
    	hints.put(0x2203, "不支持的操作");
    	hints.put(0x2204, "目标鉴权失败");
    	hints.put(0x2205, "优先级鉴权失败");
    	hints.put(0x2206, "EPID鉴权失败");
    	hints.put(0x2207, "操作鉴权失败");
    	hints.put(0x2208, "资源鉴权失败");
    	hints.put(0x2209, "命令超时");
    	hints.put(0x220A, "路由失败");
    	hints.put(0x2210, "没有对象操作权限");
    	hints.put(0x2211, "对象不存在");
    	hints.put(0x2212, "对象已存在");
    	hints.put(0x2213, "超过企业支持的最大用户数");
    	hints.put(0x2214, "目标用户支持的操作集过大");
    	hints.put(0x2215, "优先级不足，不支持本项操作");
    	hints.put(0x2220, "请求的令牌不存在");
    	hints.put(0x2221, "没有可用的分发单元");
    	hints.put(0x2222, "音频输出通道已被占用");
    	hints.put(0x2223, "会议室密码不正确");
    	hints.put(0x2230, "非法的资源");
    	hints.put(0x2231, "超过最大的流转发负荷");
    	hints.put(0x2232, "没有找到可用的输入音频资源");
    	
    	hints.put(0x2501, "密码错误");
    	hints.put(0x2502, "数据库返回错误");
    	hints.put(0x2503, "无效的集群或者会议索引");
    	hints.put(0x2504, "无效的用户");
    	hints.put(0x2505, "无效的会议室索引");
    	hints.put(0x2506, "用户已经绑定");
    	hints.put(0x2507, "无效的用户成员");
    	hints.put(0x2508, "无效的会议");
    	hints.put(0x2510, "无效的命令");
    	hints.put(0x2511, "无效的CUID");
    	hints.put(0x2512, "群组/会议正在共享白板");
    	hints.put(0x2513, "用户已加入会议室、集群");
    	hints.put(0x2514, "用户不在线");
    	
    	hints.put(0x4001, "登录失败或尚未登录");
    	hints.put(0x4002, "没有处于编辑模式");
    	hints.put(0x4003, "错误的命令");
    	hints.put(0x4004, "返回的XML报文不正确");
    	hints.put(0x4005, "消息名称不正确");
    	hints.put(0x4006, "命令类型不正确");
    	hints.put(0x4007, "NU错误码不存在");
    	hints.put(0x4008, "资源类型不正确");
    	hints.put(0x4009, "资源索引不正确");
    	hints.put(0x400A, "操作ID不正确");
    	hints.put(0x400B, "错误码不存在");
    	hints.put(0x400C, "数据不正确");
    	hints.put(0x400D, "错误的参数类型或不支持");
    	hints.put(0x400E, "初始化套接字失败");
    	hints.put(0x400F, "流类型不正确");
    	hints.put(0x4010, "传入的缓冲区太小");
    	hints.put(0x4011, "ConfigID本地鉴权失败");
    	hints.put(0x4012, "资源已被占用，没有可用的资源");
    	
    	hints.put(0x4050, "没有事件");
    	hints.put(0x4051, "需要继续查找");
    	hints.put(0x4052, "重复的操作");
    	hints.put(0x4053, "操作正在进行中");
    	hints.put(0x4054, "资源已经在本地获取过了");
    	hints.put(0x4055, "传入的参数无效");
    	hints.put(0x4056, "点播或下载结束");
    	
    	hints.put(0x5FFB, "无扩展参数");
    	hints.put(0x5FFC, "状态错误");
    	hints.put(0x5FFD, "NC请求超时");
    	hints.put(0x5FFE, "函数参数错误");
    	hints.put(0x5FFF, "操作正在进行中");
    	hints.put(0x6001, "未定义错误");
    	hints.put(0x6002, "服务器地址或端口不可达");
    	hints.put(0x6003, "命令连接超时");
    	hints.put(0x6004, "内存分配出错");
    	hints.put(0x6005, "发送数据时出错");
    	hints.put(0x6006, "接收数据时出错");
    	hints.put(0x6007, "操作被中止");
    	
    	hints.put(0x6068, "注册时返回的扩展参数长度错误");
    	// Putting an existing key replaces its value, so the two 0x6068 lines leave a single entry
    	// with this text.
    	hints.put(0x6068, "注册时返回的扩展参数长度错误");
    	hints.put(0x606C, "注册时返回HTTP头中无内容长度");
    	hints.put(0x606D, "注册时返回HTTP头中的内容长度溢出");
    	hints.put(0x606E, "注册时返回HTTP内容中没有XML头");
    	hints.put(0x606F, "注册时返回HTTP内容中XML格式错误");
    	hints.put(0x6070, "注册时返回的重定向报文中的结果错误");
    	
    	hints.put(0x60C9, "接收命令时起始字符");
    	hints.put(0x60CA, "接收命令时版本错误");
    	hints.put(0x60CB, "接收命令时控制字段错误");
    	hints.put(0x60CC, "接收命令时消息类型错误");
    	hints.put(0x60CD, "接收命令时包长度错误");
    	hints.put(0x60CE, "接收命令时包类型错误");
    	hints.put(0x60CF, "接收命令时包体长度不合法");
    	
    	hints.put(0x612B, "注册时返回未知错误");
    	hints.put(0x612D, "用户不存在");
    	hints.put(0x612E, "用户被禁用");
    	hints.put(0x612F, "企业被禁用");
    	hints.put(0x6132, "密码错误");
    	hints.put(0x6133, "无效的USB密钥");
    	hints.put(0x6134, "在线用户已满");
    	hints.put(0x6135, "认证超时");
    	hints.put(0x6136, "路由失败");
    	hints.put(0x6137, "无效的认证密钥");
    	hints.put(0x6138, "超过企业限制的最大在线用户数");
    	
    	hints.put(0x61F3, "重定向时返回未知错误");
    	hints.put(0x61F5, "报文格式出错");
    	hints.put(0x61F6, "不支持的终端类型");
    	hints.put(0x61F7, "没有在线的用户接入服务");
    	hints.put(0x61F8, "没有支持重定向的用户接入服务");
    	hints.put(0x61F9, "不支持该厂商ID");
    	
    	hints.put(0x6311, "微信内容为空");
    	hints.put(0x6313, "微信发送失败");
    	hints.put(0x6315, "微信索引不存在");
    	hints.put(0x6317, "确认收到失败");
    	hints.put(0x6319, "微信不存在");
    	
    	hints.put(0x632B, "接收者为空");
    	
    	hints.put(0x6811, "上传文件大小小于等于零");
    	hints.put(0x6813, "创建file记录失败");
    	hints.put(0x6815, "创建token失败");
    	hints.put(0x6817, "上传文件名不正确1-128");
    	hints.put(0x6819, "上传文件数据为空");
    	hints.put(0x681A, "上传文件的token不合法");
    	hints.put(0x681C, "上传文件的offset的位置不正确,和数据为保存位置不一致");
    	hints.put(0x681E, "创建上传文件夹失败");
    	hints.put(0x6821, "文件索引不存在");
    	hints.put(0x6823, "文件不存在");
    	
    	hints.put(0x6FFD, "接收到结束包");
    	hints.put(0x6FFE, "帧长度错误");
    	hints.put(0x6FFF, "操作暂时无法完成");
    	hints.put(0x7001, "未定义错误");
    	hints.put(0x7002, "参数错误");
    	hints.put(0x7003, "无效数据通道句柄");
    	hints.put(0x7004, "内存错误");
    	hints.put(0x7005, "数据通道请求超时");
    	hints.put(0x7006, "连接错误");
    	hints.put(0x7007, "TCP发送出错");
    	hints.put(0x7008, "TCP接收出错");
    	
    	hints.put(0x7065, "无效令牌");
    	hints.put(0x7066, "通道类型错误");
    	hints.put(0x7067, "通道已经存在");
    	
    	hints.put(0x70C9, "包版本错误");
    	hints.put(0x70CA, "包类型错误");
    	hints.put(0x70CB, "包长度错误");
    	hints.put(0x70CC, "帧开始标志错误");
    	hints.put(0x70CD, "帧结束标志错误");
    	hints.put(0x70D3, "帧类型错误");
    	hints.put(0x70D4, "数据帧长度错误");
    	
    	hints.put(0x9000, "服务器地址或端口不可到达");
    	hints.put(0x9001, "未知错误");
    	hints.put(0x9002, "密码错误");
    	hints.put(0x9003, "PUID不存在");
    	hints.put(0x9004, "PUID被禁用");
    	hints.put(0x9005, "POST报文不正确");
    	hints.put(0x9006, "设备已满");
    	hints.put(0x9007, "非法的厂商ID");
    	hints.put(0x9008, "该设备已经上线");
    	hints.put(0x9009, "该DevID已存在");
    	// 0x9010 follows 0x9009 in the source, but the hex values 0x900A to 0x900F in between have
    	// no entry.
    	hints.put(0x9010, "平台返回版本不正确");
    	hints.put(0x9011, "重定向失败");
    	hints.put(0x9012, "用户不使能");
    	hints.put(0x9013, "用户不存在");
    	hints.put(0x9014, "地址不合法");
    	
    	// Uses the fields' current values at build time, so these entries follow any change made
    	// to them before the first lookup.
    	hints.put(ERROR_LOGIN_MPU, "MPU登录失败");
    	hints.put(ERROR_LOGIN_MCU, "MCU登录失败");
    	hints.put(ERROR_RES_EMPTY, "资源不存在");
	}
    
    
    /**
     * Stays null until the first getErrorHint call, then holds the single table that every later
     * lookup shares for the life of the class.
     */
    private static SparseArray<String> hints = null;
}
