/*
 * Holds the logged-in user's data for a servlet session and reacts when the container binds it to
 * a session or unbinds it. Binding calls afterLogin and then logs the session timeout. Unbinding
 * calls afterLogout. Both hooks are empty here for subclasses to override. Per-user values live in
 * a map that is created lazily.
 */
package com.raltaro.framework.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 作为Session中的登录用户信息
 * 
 * 
 * .oO*****[SessionUser.java]**********************************************
 * 
 * 所有基类。oOO.
 * 由响应的属性作为登录用户的id,name,password等，根据业务系统的需要自己添加。
 **/
public class SessionUser implements HttpSessionBindingListener, Serializable{
	private final Log LOG = LogFactory.getLog(getClass());
	public static final String SESSION_KEY="_SESSION_USER_";
	public static final String SESSIONUSER_KEY = "sessionUser";
	/**
	 * This may be null until first access. Every accessor except setAttributes calls
	 * checkAttribute first, so reads on a new object see an empty map.
	 */
	private Map<String,Object> attributes;
	
	/**
	 * 当对象绑定到session中触发的事件
	 */
	public void valueBound(HttpSessionBindingEvent event) {
		afterLogin(event);
		LOG.debug("The maximum session interval is " + event.getSession().getMaxInactiveInterval() + " (seconds) ");
	}
	protected void afterLogin(HttpSessionBindingEvent event){
		
	}
	
	/**
	 * 当对象在session中移除触发的事件
	 */
	public void valueUnbound(HttpSessionBindingEvent event) {
		afterLogout(event);
	}
	
	protected void afterLogout(HttpSessionBindingEvent event){
		
	}
	
	/**
	 * @param properties The properties to set.
	 */
	public void setAttributes(Map<String,Object> properties) {
		// Stores the map as given. Passing null makes the next accessor start a new empty map.
		this.attributes = properties;
	}
	public Map<String,Object> getAttributes() {
		checkAttribute();
		return attributes;
	}
	public Object getAttribute(String key) {
		checkAttribute();
		return this.attributes.get(key);
	}
	public Object setAttribute(String key,Object value) {
		checkAttribute();
		return this.attributes.put(key, value);
	}
	public Object removeAttribute(String key) {
		checkAttribute();
		return this.attributes.remove(key);
	}
	
	private void checkAttribute(){
		if(attributes==null)
			attributes=new HashMap<String,Object>();
	}
	
	/**
	 * 返回属性值
	 */
	public String toString() {
		// Reflection lists every field, including the attributes map.
		return ToStringBuilder.reflectionToString(this);
	}
}
