/*
 * Sends an HTML email through an SMTP server with JavaMail, in two variants: one with only host
 * and port, one that adds optional login and TLS or SSL. Both build a session from properties, put
 * the body in a single text/html part, split the recipient string into addresses and send the
 * message once per address.
 */
package com.velvelin.alerts;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class Action {

	public static void sendEmail(String smtpServer, int smtpPort, String from, String recipient, String subject, String message) throws AddressException, MessagingException {

		Properties props = new Properties();
		props.setProperty("mail.transport.protocol", "smtp");
		props.setProperty("mail.host", smtpServer);
		props.setProperty("mail.smtp.port", String.valueOf(smtpPort));

		// No authenticator and no mail.smtp.auth property are set, so this variant only works with
		// a server that accepts mail without login.
		Session mailSession = Session.getInstance(props, null);
		Transport transport = mailSession.getTransport();

		MimeMessage email = new MimeMessage(mailSession);
		Multipart multiPart = new MimeMultipart("alternative");
		BodyPart textPart = new MimeBodyPart();
		textPart.setContent(message, "text/html");
		multiPart.addBodyPart(textPart);

		email.setFrom(new InternetAddress(from));

		String[] addresses;
		// If a semicolon appears anywhere, only semicolons separate entries, so "a@x;b@x,c@x"
		// becomes two entries, the second being "b@x,c@x" as one string.
		if (recipient.contains(";")) {
			addresses = recipient.split(";");
		} else {
			addresses = recipient.split(",");
		}
		for (int pos = 0; pos < addresses.length; pos++) {
			// setRecipient replaces the whole TO list, so each pass sends to exactly one address.
			email.setRecipient(Message.RecipientType.TO, new InternetAddress(addresses[pos]));
			email.setSubject(subject);
			email.setContent(multiPart);
			transport.connect();
			Transport.send(email);
			transport.close();
		}
	}

	/**
	 * TLSorSSL must match "TLS" or "SSL" exactly: "TLS" turns on STARTTLS, "SSL" uses an SSL
	 * socket factory with no fallback to plain sockets, and any other value leaves the connection
	 * unencrypted. A null value throws NullPointerException.
	 */
	public static void sendEmail(String smtpServer, String smtpPort, String from, String recipient, final String smtpUser, final String smtpPass, String TLSorSSL, String subject, String message)
			throws AddressException, MessagingException {

		Properties props = new Properties();
		props.put("mail.transport.protocol", "smtp");
		props.put("mail.host", smtpServer);
		props.put("mail.smtp.socketFactory.port", smtpPort);
		props.put("mail.smtp.port", smtpPort);

		if (TLSorSSL.equals("TLS")) {
			props.put("mail.smtp.starttls.enable", "true");
		}
		if (TLSorSSL.equals("SSL")) {
			props.put("mail.smtp.ssl.enable", "TRUE");
			props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			props.put("mail.smtp.socketFactory.fallback", "false");
		}

		Authenticator mailAuthenticator = null;
		Session mailSession;

		mailAuthenticator = new Authenticator() {
			public PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(smtpUser, smtpPass);
			}
		};

		// Login is used only when both user and password are non-empty. Otherwise the session gets
		// no authenticator, even though one was built above.
		if (!smtpUser.equals("") && !smtpPass.equals("")) {
			props.put("mail.smtp.auth", "true");
			mailSession = Session.getInstance(props, mailAuthenticator);
		} else
			mailSession = Session.getInstance(props, null);

		Transport transport = mailSession.getTransport();

		MimeMessage email = new MimeMessage(mailSession);
		Multipart multiPart = new MimeMultipart("alternative");
		BodyPart textPart = new MimeBodyPart();
		textPart.setContent(message, "text/html");
		multiPart.addBodyPart(textPart);

		email.setFrom(new InternetAddress(from));

		String[] addresses;
		if (recipient.contains(";")) {
			addresses = recipient.split(";");
		} else {
			addresses = recipient.split(",");
		}
		for (int pos = 0; pos < addresses.length; pos++) {
			email.setRecipient(Message.RecipientType.TO, new InternetAddress(addresses[pos]));
			email.setSubject(subject);
			email.setContent(multiPart);
			transport.connect();
			Transport.send(email);
			transport.close();
		}
	}
}
