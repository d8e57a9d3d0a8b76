package com.velvelin.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Formatter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Base64;

public class CipherUtil {

	private final static Logger logger = Logger.getLogger(CipherUtil.class.getName()); 

	/**
	 * The singleton instance
	 */
	private final static CipherUtil singleton = new CipherUtil();
	/**
	 * The file name in which the key is stored.
	 */
	private final static String SHARED_KEY_FILE = ".shared_secret";
	
	/**
	 * The key algorithm that will be used to generate an instance of SecretKeyFactory
	 */
	private final static String KEY_ALGORITHM = "DES";
	/**
	 * CIPHER ALGORITHM
	 */
	private final static String CIPHER_ALGORITHM = "DES";
	
	private String sharedSecret = null;
	
	private String catalinaHome = null;
	
	/**
	 * Creates the shared key file under the tomcat directory if it does not exist yet.
	 */
	private CipherUtil(){
		init();
	}
	
	private void init(){
		catalinaHome = System.getProperty("catalina.home");
		if(!doesKeyExist(catalinaHome)){
			validateRuntimeEnvironment(catalinaHome);
			byte[] sharedKey = seedKey(catalinaHome);
			String encodedKey = SHAsum(sharedKey);
			writeToDisk(catalinaHome,encodedKey);
		}
	} 
	
	public static CipherUtil getInstance(){
		return CipherUtil.singleton;
	}
	/**
	 * Returns true if a key exists on disk
	 * @param home - the catalina home 
	 * @return true if a key exists
	 */
	private boolean doesKeyExist(String home){
		File file = new File(home + File.separator + SHARED_KEY_FILE);
		return file.exists() && file.length() > 0;
	}
	
	/**
	 * Call this method from outside if you want to perform a server check.
	 */
	public void validateRuntimeEnvironment(){
		validateRuntimeEnvironment(catalinaHome);
	}
	
	private void validateRuntimeEnvironment(String home) throws IllegalStateException {
		if(home == null || "".equals(home)){
			logger.severe("Catalina Home not set or not running inside tomcat");
			throw new IllegalStateException("Cannot run outside of tomcat");
		}
		File file = new File(home);
		if(!file.isDirectory() || !file.exists()){
			String message = "Catalina Home invalid set or not running inside tomcat:" + home;
			logger.severe(message);
			throw new IllegalStateException(message);
		}
	}
	
	/**
	 * Generates 128 random bytes used as the seed of the shared key.
	 * @return the random seed
	 */
	private byte[] seedKey(String home){
		byte[] bytes = new byte[128];
		new SecureRandom().nextBytes(bytes);
		return bytes;
	}
	
	private String SHAsum(byte[] convertme) {
	    MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			logger.log(Level.SEVERE,null, e);
		}
	    return byteArray2Hex(md.digest(convertme));
	}
	
	private String byteArray2Hex(final byte[] hash) {
	    Formatter formatter = new Formatter();
	    for (byte b : hash) {
	        formatter.format("%02x", b);
	    }
	    return formatter.toString();
	}
	
	/**
	 * Write the hex encoded key to a file named .shared_secret under the tomcat 
	 * directory.
	 *  
	 * @param home - the catalina home
	 * @param encodedKey - the hex encoded key
	 */
	private void writeToDisk(String home,String encodedKey){
		File file = new File(home + File.separator + SHARED_KEY_FILE);
		OutputStream out = null;
		PrintWriter print = null;
		try {
			print = new PrintWriter(new FileOutputStream(file));
			print.print(encodedKey);
		} catch (FileNotFoundException e) {
			logger.log(Level.SEVERE,null, e);
		}finally {
			cleanup(out);
			cleanup(print);
		}
	}
	
	public String encryptString(final String clearText) throws Exception{
		final byte[] bytesToBeEncrypted = clearText.getBytes();

		Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, generateSecretKey());
		
        byte[] encryptedBytes = Base64.encodeBase64(cipher.doFinal(bytesToBeEncrypted));
        return new String(encryptedBytes);
	}
	
	private SecretKey generateSecretKey() throws Exception{
		DESKeySpec keySpec = new DESKeySpec(Utils.getSharedSecret().getBytes());
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(KEY_ALGORITHM);
		return keyFactory.generateSecret(keySpec);
	}
	
	public String decryptString(String base64EncodedString) throws Exception{
		
	    byte[] encryptedWithoutB64 = Base64.decodeBase64(base64EncodedString.getBytes());
	    Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
	    cipher.init(Cipher.DECRYPT_MODE, generateSecretKey());
	    byte[] plainTextBytes = cipher.doFinal(encryptedWithoutB64);
	    
	    return new String(plainTextBytes);
	    
	}
	
	private  void cleanup(OutputStream out){
		if(out != null){
			try {
				out.close();
			} catch (IOException e) {
				//ignore
			}
		}
	}
	
	private  void cleanup(PrintWriter print){
		if(print != null){
			print.close();
		}
	}
	
	
	public static void main(String[] args) throws Exception{
	CipherUtil handle = getInstance();
	   if(args.length == 0){
		   System.out.println("Usage: clearText ");
	   }else{
		   System.out.println();
	   	   System.out.printf("Cipher text is: %s for clear text %s", handle.encryptString(args[0])
	   	  , handle.decryptString(handle.encryptString(args[0])));
	   	   System.out.println();
	   }
	}
	
}
