package com.velvelin.utils;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.JNDIRealm;

/**
 * The AppD4DBLdapRealm class extends the JNDI Realm class in tomcat. This is done because we need to add support for a
 * master user. The master user is defined in the tomcat config file, but does not exist in ldap. 
 *
 */
public class AppD4DBLdapRealm extends JNDIRealm {

	private final static Logger log = Logger.getLogger(AppD4DBLdapRealm.class.getName());
	private final static String DEFAULT_ROOT_USER_NAME = "master";
	private final static String DEFAULT_MASTER_ROLE = "appd4db-admin";
	private String masterUsername = null;
	private String masterRoleName= null;
	private String masterPassword = null;
	
	/**
	 * Override the authenticate method. Allow master to be a member of generic principal. 
	 */
	@Override
	public Principal authenticate(String username, String creds) {
		if(username.equals(getAdminUsername())){
			if(creds.equals(getAdminPassword())){
				List<String> roles = new ArrayList<String>();
				roles.add(getAdminRoleName());
				return new GenericPrincipal(username, creds, roles);
			}else {
				log.severe("Unable to determine if the user is master so giving up.");
				return null;
			}
		}
		return super.authenticate(username, creds);
	}
	
	/**
	 * Override the Authenticate method. Allow master to be a member of generic principal.
	 * 
	 */
	@Override
	public Principal authenticate(DirContext context, String username, String creds) throws NamingException{
		if(username.equals(getAdminUsername())){
			return authenticate(username,creds);
		}
		return super.authenticate(context, username, creds);
	}
				
	private String getAdminPassword(){
	   try {
		return CipherUtil.getInstance().decryptString(getMasterPassword());
       } catch (Exception e) {
	        log.severe("Unable to decrypt master admin password, shared secret changed?");
	        return null;
       }
	}
	
   /**
    * Do internal lifecyle stuff and then call super.
    */
	@Override
	protected void startInternal() throws LifecycleException {
		validateConfiguration();
		updatePassword();
		super.startInternal();
	}
	
	private void updatePassword() throws LifecycleException {
		try {
		   this.setConnectionPassword(CipherUtil.getInstance().decryptString(getConnectionPassword()));
		} catch (Exception e) {
			log.severe("Unable to decrypt master admin password, shared secret changed?");
			throw new LifecycleException(e);
		}
	}

	/**
	 * Method used to run validation code on this object.
	 */
	private void validateConfiguration(){
		String errorMessage = null;
		if(this.getMasterPassword() == null || "".equals(getMasterPassword())){
			errorMessage = "masterPassword cannot be null";
		}
		if(errorMessage != null){
			throw new IllegalStateException(errorMessage);
		}
	}

	public String getMasterPassword() {
		return this.masterPassword;
	}
	public void setMasterPassword(String masterPassword){
		this.masterPassword = masterPassword;
	}
	
	public String getMasterUsername() {
		return this.masterUsername;
	}

	public void setMasterUsername(String masterUsername) {
		this.masterUsername = masterUsername;
	}
	
	private String getAdminRoleName(){
		return getMasterRoleName() == null ? DEFAULT_MASTER_ROLE : getMasterRoleName();
	}
	
	private String getAdminUsername(){
		return getMasterUsername() == null ? DEFAULT_ROOT_USER_NAME : getMasterUsername();
	}

	public String getMasterRoleName() {
		return masterRoleName;
	}

	public void setMasterRoleName(String masterRoleName) {
		this.masterRoleName = masterRoleName;
	}
	
}
