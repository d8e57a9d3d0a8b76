/*
 * Command-line entry point that runs one alert check and emails its result when it breaches. The
 * first argument names the alert type, and every later argument must be a Name:Value pair.
 * Settings from alerts.properties in the working directory fill Global before the run dispatches
 * to the Alert method that matches the type. A breach fills an email template with the return
 * value and sends one message per recipient. Argument errors and exceptions exit with status 1.
 */
package com.velvelin.alerts;

import com.velvelin.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

public class alerts
{
	
	public static void main( String[] args )
	{
		try
		{

			Properties p = new Properties( );
			File pFile = new File( "." );
			// The properties file is resolved against the canonical working directory, so the
			// command must be started from the folder that holds it.
			p.load( new FileInputStream( pFile.getCanonicalPath( ) + System.getProperty( "file.separator" ) + "alerts.properties" ) );
			String alertType = "";

			// Check to see if the arguments supplied are OK
			if ( args.length == 0 )
			{
				System.out.println( "[VelveLin Error] Insufficient arguments passed to command." );
				System.exit( 1 );
			} else
			{
				alertType = args[0];
			}
			
			String alertName = "";

			HashMap alertParams = new HashMap( );
			String argsString = "";
			for ( int i = 1; i < args.length; i++ )
			{

				argsString += args[i] + " ";
				if ( !args[i].equals( "" ) && args[i].indexOf( ":" ) != -1 )
				{

					alertParams.put( args[i].split( ":" )[0], args[i].split( ":" )[1] );

				} else
				{
					System.out.println( "Alert Properties in wrong format. Expected \"Name:Value\". [" + i + " " + args[i] + "]. " );
					System.exit( 1 );
				}
			}
			

			// This might be null - but just have a dummy if it is
			if ( alertParams.containsKey("alertName") )
			{
				alertName = alertParams.get("alertName").toString();
			} 
			// A missing or empty alertName falls back to the alert type, which then titles the
			// email subject.
			if ( alertName.equals("") )
			{
				alertName = alertType;
			}

			Date dNow = new Date();

			System.out.println( "\nRunning VelveLin Alerts for \"" + alertType + "\" at: " + dNow );

			Global.pwDriverName = p.getProperty( "pw-jdbc-driver" );
			Global.pwUrl = p.getProperty( "pw-jdbc-connection-string" );
			Global.pwUsername = p.getProperty( "pw-jdbc-database-user" );
			Global.pwPassword = p.getProperty( "pw-jdbc-database-password" );
			
			Global.smtpServer = p.getProperty("smtpserver");
			// A missing smtp_port makes this Integer parse throw, and the outer catch then exits
			// with status 1.
			Global.smtpPort = new Integer(p.getProperty("smtp_port"));
			Global.fromAddress = p.getProperty("from_email");
			Global.defaultToAddress = p.getProperty("default_email");
			Global.emailSetup = true;
			// Each override applies only when its key is present; otherwise Global.sep and
			// Global.lineBreak keep their prior values.
			if ( p.getProperty( "seperator" ) != null ) { Global.sep = p.getProperty("seperator"); }
			if ( p.getProperty( "linebreak" ) != null ) { Global.lineBreak = p.getProperty("linebreak"); }
			
			
			// Absent parameters keep these defaults: interval 0, threshold 0, and empty strings.
			String server = "";
			int interval = 0;
			double threshold = 0;
			String alertValueType = "";
			String functionType = "";
			String statName = "";
			String sshComm = "";
			alertReturn alertResult = new alertReturn();
			
			if ( alertParams.containsKey("server") )
			{
				server = alertParams.get("server").toString();
			} 
			if ( alertParams.containsKey("interval") )
			{
				interval = new Integer(alertParams.get("interval").toString());
			} 
			if ( alertParams.containsKey("threshold") )
			{
				threshold = new Double(alertParams.get("threshold").toString());
			} 
			if ( alertParams.containsKey("alertValueType") )
			{
				alertValueType = alertParams.get("alertValueType").toString();
			} 
			if ( alertParams.containsKey("functionType") )
			{
				functionType = alertParams.get("functionType").toString();
			} 			
 			if ( alertParams.containsKey("statName") )
			{
				statName = alertParams.get("statName").toString();
			}
			if ( alertParams.containsKey("sshComm") )
			{
				sshComm = alertParams.get("sshComm").toString();
			}

			// specific parameters for MISSINGSQL alert
			int exe = 0;
			int cpuExe = 0;
			int elaExe = 0;
			boolean run = false;
			if ( alertParams.containsKey("exe") )
			{
				exe = new Integer(alertParams.get("exe").toString());
			} 
			if ( alertParams.containsKey("cpu_exe") )
			{
				cpuExe = new Integer(alertParams.get("cpu_exe").toString());
			}
			if ( alertParams.containsKey("ela_exe") )
			{
				elaExe = new Integer(alertParams.get("ela_exe").toString());
			}
			if ( alertParams.containsKey("run") )
			{
				// Boolean parsing gives true only for "true" in any letter case; any other value
				// gives false.
				run = new Boolean(alertParams.get("run").toString());
			}

			// Types are matched exactly and case-sensitively; an unknown type keeps the initial
			// non-breaching alertReturn, so the run reports breach false.
			if ( alertType.equals("DBTIME") )
			{
				alertResult = Alert.velvelinTimeAlert(server, interval, threshold, alertValueType);
			}
			if ( alertType.equals("SLAVESTATUS") )
			{
				boolean restartSlave = false;
				// restartSlave is set only when the value is exactly "true".
				if ( alertParams.containsKey("restartSlave") && alertParams.get("restartSlave").toString().equals("true") )
				{
				   restartSlave = true;
				}

				alertResult = Alert.slaveStatus(server, restartSlave);
			}
			if ( alertType.equals("MISSINGSQL") )
			{
				alertResult = Alert.velvelinMissingSQL(server, interval, exe, cpuExe, elaExe, run);
			}
			if ( alertType.equals("DBEXECUTIONS") )
			{
				alertResult = Alert.velvelinExecuteCountAlert(server, interval, threshold);
			}
			if ( alertType.equals("DBWAITS") )
			{
				alertResult = Alert.velvelinWaitTimeAlert(server, interval, threshold);
			}
			if ( alertType.equals("DBSTATISTICS") )
			{
				alertResult = Alert.velvelinStatisticAlert(server, interval, statName, functionType, threshold);
			}
			if ( alertType.equals("DBPURGE") )
			{
				alertResult = Alert.velvelinPurge(server, interval);
			}
			if ( alertType.equals("SSH") )
			{
				alertResult = Alert.runSimpleSSH(server, sshComm, threshold);
			}
			if ( alertType.equals("CPU") )
			{
				alertResult = Alert.velvelinCPU(server, interval, threshold);
			}
			if ( alertType.equals("DBQUERY") )
			{
				String stmtId = "";
				if ( alertParams.containsKey("stmtid") )
				{
					stmtId = alertParams.get("stmtid").toString();
				} 
				String db = "";
				if ( alertParams.containsKey("db") )
				{
					db = alertParams.get("db").toString();
				} 
				// Get the query using the Statement ID
				if ( stmtId.equals("") ) { System.out.println("You need to pass a Statement ID to the DBQUERY Alert.\n Useage: runAlert.bat DBQUERY server: threshold: stmtid: db: "); System.exit(1);}

				String query = "";
				try
				{
				   // alerts.sql is read from the working directory, and all of its lines are
				   // joined with newlines.
				   BufferedReader br=new BufferedReader(new FileReader("alerts.sql") );

				   String line="";
				   String queries="";
				       while((line=br.readLine())!=null)
				       {
				    		queries += line + "\n";
				       }
				       br.close();
				       // Now parse out the required query
				       query = queries.substring( queries.indexOf( "<"+ stmtId + ">" ) + ( stmtId.length() + 2 ), queries.indexOf( "</" + stmtId + ">" ) );
				} catch (Exception e)
				{
					System.out.println("Error reading Custom Query file Alerts.sql");
					System.out.println( e.toString( ) );
					System.exit(1);
				}
				alertResult = Alert.velvelinDBQueryAlert(server, threshold, query.trim(), db);
			}
			if ( alertType.equals("URLCHECK") )
			{
				String url = "";
				String checkString = "";

				int urlEnd = argsString.indexOf(" ", Math.max(argsString.indexOf("url:"), 0));
				if ( urlEnd == -1 ) { urlEnd = argsString.length();}
				// take the url from the raw argument string, as it contains colons
				if ( alertParams.containsKey("url") )
				{
					url = argsString.substring(argsString.indexOf("url:")+4,urlEnd);
				} else { System.out.println("You need to specify a URL to check.");System.exit(1); }

				if ( alertParams.containsKey("checkString") )
				{
					checkString = alertParams.get("checkString").toString();
				}
				// Without checkString only reachability is checked; with it, the two-argument
				// checkURL is used.
				if ( checkString.equals("") )
				{
					alertResult = Alert.checkURL(url);
				} else
				{
					alertResult = Alert.checkURL(url,checkString);
				}
			}




			if ( alertResult.breach == true )
			{

				String toList = "";
				if ( alertParams.containsKey("emailTo") )
				{
					toList = alertParams.get("emailTo").toString();
				} else
				{
			    	toList = Global.defaultToAddress;
				}

				// The template is the emailTemplate parameter or else "default.template", because
				// both branches below overwrite this initial value.
				String thisEmailTemplate = "email.template";
			    if ( alertParams.containsKey("emailTemplate") )
			    {
			    	thisEmailTemplate = alertParams.get("emailTemplate").toString();
			    } else
			    {
			    	thisEmailTemplate = "default.template";
			    }

				String thisTemplate = "";

				try 
				{
					  BufferedReader in = new BufferedReader(new FileReader( thisEmailTemplate ) );
					  String str;
					  // Lines are joined with no separator, so layout in the body depends on
					  // markup such as the <br> tags appended below.
					  while ((str = in.readLine()) != null) 
					  {
					      thisTemplate += str;
					  }
					  in.close();
				} 
				catch (IOException e) 
				{
					System.out.println("Email template does not exist.");
					// When the template can't be read, the body falls back to the alert's return
					// value alone.
					thisTemplate = alertResult.returnValue;
				}
				// Every @values placeholder in the template is replaced by the alert's return
				// value.
				String thisTemplate1 = Utils.replace( thisTemplate, "@values", alertResult.returnValue );
				
				Date dNow1 = new Date();				
				thisTemplate1 += "<br><br><b>Alert Generated at:</b> <i>" + dNow1.toString() + "</i>";
				
				// No email is sent when the recipient list or the SMTP server setting is empty.
				if ( toList.equals("") ||  Global.smtpServer.equals( ""  ) )
				{
	
					System.out.println("You need to configure the SMTP server setting in alerts.properties to be able to send email.");
	
				} else
				{
	
					// Recipients are separated by semicolons, and each one gets its own message,
					// so two addresses joined by ';' cause two sends.
					String[] tos = toList.split(";");
					for ( int i = 0; i < tos.length; i++ )
					{
						System.out.println("Sending an email to " + tos[i]);
						Action.sendEmail
						(
							Global.smtpServer
							,Global.smtpPort
							,Global.fromAddress
							,tos[i]
							,"VelveLin Alert - " + alertName
							,thisTemplate1
						);
					}
				}

			}

			// This status line prints whether or not an email was sent.
			System.out.println( "Alert Run successfully. [ " + alertName + "] Threshold Breach = " + alertResult.breach );





		} catch ( Exception ex )
		{
			System.out.println( "Exception thrown from VelveLin Alerts." );
			ex.printStackTrace( );
			System.exit( 1 );
		}

	}

}
