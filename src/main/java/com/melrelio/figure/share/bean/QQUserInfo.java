/*
 * Public-field copy of a QQ user profile reply. It holds a return code and message, the nickname,
 * gender and location, avatar URLs at several sizes, VIP and level fields, and an account-abnormal
 * flag.
 */
package com.melrelio.figure.share.bean;

public class QQUserInfo {
	
	public int ret;
	
    public String msg;
    
    public String nickname;
    
    public String gender;
    
    public String province;
    
    public String city;
    
    public String figureurl_qq_1;
    
    public String figureurl_qq_2;
    
    /** 大小为40*40像素的QQ头像URL。 */
    public String figureurl;
    /** 大小为50*50像素的QQ头像URL 。*/
    public String figureurl_1;
    /** 大小为100*100像素的QQ头像URL */
    public String figureurl_2;
    
    public String is_yellow_vip;
    
    public String vip;
    
    public String yellow_vip_level;
    
    public String level;
    
    public String is_yellow_year_vip;
    
    /**表示账号异常 */
    public int is_lost;
}
