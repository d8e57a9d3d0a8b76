/*
 * Runs as a thread that gathers operating-system inventory and performance figures for one server.
 * On Windows it runs a script locally through cscript; on LINUX, SOLARIS and AIX it runs shell
 * commands over SSH. run() first fills Global.Inventory once and primes the counter baselines in
 * hshLastVals. It then polls about once a second, and whenever timer reports an aggregation
 * boundary it calls the platform's collect step, which writes into Global.statValues and
 * Global.driveSpace, and then calls Global.theArchiver.archive(serverid). Rates and deltas come
 * from comparing each new counter with the value that the previous cycle left in hshLastVals, so
 * every cycle relies on the one before it having run to the end.
 */
package com.velvelin.server;

import com.velvelin.ssh.SSHConnection;
import com.velvelin.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * Holds the connection details, interval settings and counter baselines for a single server.
 * Results are not kept on the instance; they go to the static maps on Global that the archiver
 * reads.
 */
public class collector extends Thread
{
	/**
	 * On WINDOWS a non-empty value is wrapped in double quotes by the constructors before it
	 * reaches cscript. SSH connections receive the value as given.
	 */
	private String username;
	private String password;
	
	// PROPERTIES
	private int aggInterval;    		// Aggregation Interval in Minutes
	/**
	 * The interval in seconds. The minute constructor gives 5 → 300, the fractional constructor
	 * truncates 0.5 → 30. It is published as INV_agg_interval_secs and decides how collectAIXStats
	 * reads the interval.
	 */
	private int aggIntervalSecs;
	/**
	 * Set only by the fractional-minute constructor and read only when subMinute is true.
	 */
	private double dAggInterval;
	/**
	 * Chooses which of the two interval values run() passes to timer.isAggInterval.
	 */
	private boolean subMinute;
	
	/**
	 * Default SSH port; both constructors overwrite it with their argument.
	 */
	private int sshPort=22; 
	/**
	 * Stays true until the inventory block in run() has finished once. It is passed to the collect
	 * methods so that their first call only records baselines and publishes no deltas.
	 */
	private boolean justStarted=true;
	/**
	 * Limits the logging of the raw AIX sample lines to the first completed collectAIXStats call,
	 * which clears it.
	 */
	private boolean aixStarted=true;
	private String servername;
	
	private String[] arrVarNames;    	// holds the variables we're interested in
	private double[] lastValues;		// holds values for the variables we're interested in we want delta for
	
	// holds the previous values for the variables we want deltas for
	private HashMap<String,Double> hshLastVals = new HashMap<String,Double>();
	
	/**
	 * Used as the stem of the Windows output file (agentDir/serverid.out) and as the key handed to
	 * the archiver.
	 */
	private String serverid;
	/**
	 * run() compares this with "WINDOWS", "LINUX", "SOLARIS" and "AIX" exactly. Any other value
	 * skips inventory and collection, but archive() is still called on every interval.
	 */
	private String platform;
	/**
	 * When true, a failure in the first inventory pass ends the whole JVM with System.exit(1).
	 * When false, only this thread returns.
	 */
	private boolean exitProcess = true;
	/**
	 * AIX realmem read through lsattr during inventory. Free memory is converted with pages ×
	 * pagesize / 1024 before it is subtracted from this value, so both are handled in the same
	 * unit.
	 */
	private double totalMemory = 1;
	/**
	 * Bytes per page from the AIX pagesize command. It turns vmstat's free-page count into the
	 * units of totalMemory.
	 */
	private double pagesize = 1;
	
	/** This is the overloaded contructor
	 * 
	 * @param serverid The Unique id of the server
	 * @param servername The fully qualified name of the server we're collecting stats for
	 * @param username The username (if applicable) to collect stats for
	 * @param password The password (if applicable) to collect stats for
	 * @param aggInterval The aggregation interval in mins
	 * @param platform The target platform (WINDOWS, SOLARIS, LINUX or AIX)
	 * @param sshPort The SSH port we will connect to
	 * @param agentDir The directory that we will write output to
	 */
	public collector(String serverid, String servername, String username, String password, int aggInterval, String platform, int sshPort, String agentDir)
	{
		// The quoting below tests platform against "WINDOWS" only, so other platforms keep
		// credentials unchanged.
		this.serverid=serverid;
		this.username = username;
		// put quotes around username if it exists (NT NEEDS THIS!!!)
		if (!(this.username.equals("")) && platform.equals("WINDOWS")){this.username="\"" + this.username + "\"";}
		this.password = password;
		// put quotes around password if it exists (NT NEEDS THIS!!!)
		if (!(this.password.equals("")) && platform.equals("WINDOWS")){this.password="\"" + this.password + "\"";}
		// aggInterval stays in whole minutes for timer.isAggInterval; aggIntervalSecs is derived
		// from it for reporting and for AIX sampling.
		this.aggInterval = aggInterval;
		this.aggIntervalSecs = aggInterval * 60;
		this.servername = servername;
		this.platform=platform;
		this.sshPort=sshPort;
		
		if (this.platform.equals("Solaris"))
		{
			this.arrVarNames = new String[]{"user   cpu","system cpu","idle   cpu","wait   cpu"};
		}
		if (this.platform.equals("Linux"))
		{
			this.arrVarNames = new String[]{"non-nice user cpu ticks","system cpu ticks","idle cpu ticks","IO-wait cpu ticks"};	
		}
		this.lastValues = new double[4];
		
		// Only a collector built while Global.agentDir is still null sets the directory, marks the
		// process as not standalone and clears exitProcess. Collectors built later keep
		// exitProcess true and write under the directory already set, ignoring their own agentDir
		// argument.
		if (Global.agentDir == null){Global.standalone=false;exitProcess=false;Global.agentDir=agentDir;}
		
	}
	
	// This is the overloaded contructor - used when aggInterval in Mins e.g. 0.5 (30 seconds)
	public collector(String serverid,String servername,String username,String password, double dAggInterval,String platform, int sshPort, String agentDir)
	{
		this.serverid=serverid;
		this.username = username;
		// put quotes around username if it exists (NT NEEDS THIS!!!)
		if (!(this.username.equals("")) && platform.equals("WINDOWS")){this.username="\"" + this.username + "\"";}
		this.password = password;
		// put quotes around password if it exists (NT NEEDS THIS!!!)
		if (!(this.password.equals("")) && platform.equals("WINDOWS")){this.password="\"" + this.password + "\"";}
		// aggInterval stays 0 in this constructor, and subMinute tells run() to pass dAggInterval
		// to the timer instead.
		this.dAggInterval = dAggInterval;
		subMinute=true;
		// The cast truncates to whole seconds: 0.5 gives 30 and 0.75 gives 45, while 0.01 gives 0.
		int interval=(int)(60*this.dAggInterval); 
		System.out.println("*** Using sub-minute Aggregation Interval");
		System.out.println("Collector will Aggregate every " + interval + " seconds.");
		
		this.aggIntervalSecs = interval;
		this.servername = servername;
		this.platform=platform;
		this.sshPort=sshPort;
		
		if (this.platform.equals("Solaris"))
		{
			this.arrVarNames = new String[]{"user   cpu","system cpu","idle   cpu","wait   cpu"};	
		}
		if (this.platform.equals("Linux"))
		{
			this.arrVarNames = new String[]{"non-nice user cpu ticks","system cpu ticks","idle cpu ticks","IO-wait cpu ticks"};	
		}
		
		this.lastValues = new double[4];
		
		// Unlike the minute constructor, this branch leaves Global.standalone untouched.
		if (Global.agentDir == null){exitProcess=false;Global.agentDir=agentDir;}
		
	}
	
	/**
	 * The run method - this is where we process the calls that collect stats from the OS
	 */
	public void run()
	{
		try
		{
			// Holds the Error property from the Windows output so that it can be printed if
			// inventory parsing fails.
			String strError="";			
			String f=System.getProperty("file.separator");
			// For agentDir "/opt/agent" and serverid "7" this yields "/opt/agent/7.out" with the
			// platform's separator. The script output is written here and read straight back.
			String outputFile=Global.agentDir + f + serverid + ".out";
			
			// The loop is left only by a return or System.exit after a failed first pass, or by an
			// exception that escapes to the outer catch, such as an interruption of sleep.
			while(true)
			{
				// Run on first loop to get inventory data also
				if(justStarted)
				{
					// inventory code (put in Global.Inventory hashmap)
					Global.Inventory.put("INV_agg_interval_secs",String.valueOf(this.aggIntervalSecs));
					// Runs the script with the Inventory flag. Keys starting with Inv_ go to the
					// inventory map, DiskInfo keys are ignored, and every other key is parsed as a
					// number and stored as a baseline. This lets the first timed interval compute
					// deltas, including the Timestamp difference.
					if (platform.equals("WINDOWS"))
					{
						try
						{
							// execute the vb script to collect performance info
							runAgentScript(Global.agentDir + f + "agent.vbs", outputFile, true);
					
							// load output into java properties object
							Properties p1 = new Properties();
							File fc = new File(".");
									
							p1.load(new FileInputStream(outputFile));
							// Read before the keys are walked, so a parse failure below can still
							// report the script's own error text.
							strError=p1.getProperty("Error");
							
							Enumeration enu=p1.propertyNames();
							while (enu.hasMoreElements()) 
							{
								String p1Key=enu.nextElement().toString();
								// The prefix test is case-sensitive: "Inv_" here, whereas the SSH
								// branches write keys beginning "INV_".
								if (p1Key.startsWith("Inv_")) 
								{
									Global.Inventory.put(p1Key,p1.getProperty(p1Key));
								}
								else
								{
									// add initial values to vector map
									if (p1Key.startsWith("DiskInfo")){}
									else
									{
										// locale-aware number parsing
										Number n=NumberFormat.getInstance().parse(p1.getProperty(p1Key));
										// NumberFormat parses with the default locale, so
										// "1.234,5" is read as 1234.5 on a German-locale JVM; any
										// unparseable value throws and ends the first pass.
										Double d=new Double(n.doubleValue());
										hshLastVals.put(p1Key,d);
									}
								}  
							} 
						}
						catch (Exception e)
						{
							// This catch sits inside the justStarted block, so the test always
							// succeeds and any failure of the first Windows pass stops the thread
							// or the process.
							if(justStarted)
							{
								System.out.println("Exception in OS Collector for Windows \n" + strError);
								e.printStackTrace();
								System.out.println("Stopping OS Collector Thread.");
			
								if (exitProcess){System.exit(1);}
								else{return;}
							}
						}
					}
					else if (platform.equals("LINUX"))
					{
						try
						{
							// try to open ssh connection
							SSHConnection conn = new SSHConnection(servername,username,password,sshPort);		
							// Each executeCommand sends its string over the same open connection;
							// the inventory values are stored as returned, apart from the fields
							// trimmed below.
							String strResult=conn.executeCommand("hostname");
							
							Global.Inventory.put("INV_HOSTNAME",strResult);
							
							strResult=conn.executeCommand("cat /proc/cpuinfo");
							// Each cpuinfo line is split at ":"; s[1] is read only for the keys
							// matched, and each later processor block overwrites the previous
							// one's values.
							String[] strResults=strResult.split("\n");
							for (int i=0;i<strResults.length;i++)
							{
								String[] s=strResults[i].split(":");
								if(s[0].trim().equals("vendor_id")){Global.Inventory.put("INV_CPU_Manufacturer",s[1]);}
								if(s[0].trim().equals("model name")){Global.Inventory.put("INV_CPU_Description",s[1]);}
								if(s[0].trim().equals("cpu MHz")){Global.Inventory.put("INV_CPU_MaximumClockSpeed",s[1]);}
								if(s[0].trim().equals("cpu family")){Global.Inventory.put("INV_CPU_Architecture",s[1]);}
								// A " lm " flag in cpuinfo marks x86 long mode, so it is recorded
								// as a 64-bit address width; any other flags line gives 32.
								if(s[0].trim().equals("flags")){if (s[1].contains(" lm ")){Global.Inventory.put("INV_CPU_AddressWidth","64");}else{Global.Inventory.put("INV_CPU_AddressWidth","32");}}
								if(s[0].trim().equals("cpu cores")){Global.Inventory.put("INV_CPU_NumberOfCores",s[1]);}
								// The last processor entry holds the highest zero-based index, so
								// entries 0 to 3 produce 4.
								if(s[0].trim().equals("processor")){Global.Inventory.put("INV_CPU_NumberOfProcessors",String.valueOf(new Integer(s[1].trim())+1));}				
							}
														
							strResult=conn.executeCommand("cat /proc/version \n uname -r \n uname -a \n df -k");
							strResults=strResult.split("\n");
							String diskSpace="";
							for (int i=0;i<strResults.length;i++)
							{
								if(i==0){Global.Inventory.put("INV_OS_Caption",strResults[i]);}
								if(i==1){Global.Inventory.put("INV_OS_Version",strResults[i]);}
								if(i==2)
								{
									if(strResults[i].contains("x86_64")){Global.Inventory.put("INV_OS_OSArchitecture","64-bit");}
									else{Global.Inventory.put("INV_OS_OSArchitecture","32-bit");}
								}
								
								// The df lines, header included, are joined with HTML line breaks
								// for display.
								if(i>2){diskSpace+=strResults[i] + "<br/>";}
							} 
							Global.Inventory.put("INV_DISK_FreeSpace",diskSpace);
							
							strResult=conn.executeCommand("cat /proc/meminfo");
							strResults=strResult.split("\n");
							for (int i=0;i<strResults.length;i++)
							{
								String[] s=strResults[i].split(":");
								if(s[0].trim().equals("MemTotal"))
								{
									// For "MemTotal:       16318480 kB" the value is split at the
									// first non-digit, which leaves "16318480", a kilobyte count.
									Global.Inventory.put("INV_OS_PhysicalMemory",s[1].trim().split("\\D")[0]);
								}				
							}
								
							// update the last values map first time
							this.collectStats(conn,justStarted);							
							// Each SSH session is opened and closed per pass; nothing holds a
							// connection between intervals.
							conn.closeSSHConnection();							
						}
						catch (Exception e)
						{
							System.out.println("Error in SSH Connection: Please check Username/Password Details");
							System.out.println("Error Details (" + e.toString() + ") :");
							System.out.println("------------------------------------------------------------------------");
							e.printStackTrace();
							System.out.println("------------------------------------------------------------------------");
							System.out.println("Stopping Server Collector Thread.");
		
							// Same rule as the Windows branch: exitProcess decides whether one bad
							// server ends the process or only this thread.
							if (exitProcess){System.exit(1);}
							else{return;}
						}
					}
					else if (platform.equals("SOLARIS"))
					{
						try
						{
							// try to open ssh connection
							SSHConnection conn = new SSHConnection(servername,username,password,sshPort);		
							String strResult=conn.executeCommand("hostname");
							Global.Inventory.put("INV_HOSTNAME",strResult);
							
							// kstat -p prints "name value" and awk keeps the last field. An empty
							// result leaves the clock-speed key unset instead of storing a blank.
							strResult=conn.executeCommand("kstat -p cpu_info:0:cpu_info0:clock_MHz | awk '{print $NF}'").trim();
							if (!strResult.equals("")){Global.Inventory.put("INV_CPU_MaximumClockSpeed",strResult);}
							strResult=conn.executeCommand("isainfo -b").trim();Global.Inventory.put("INV_CPU_AddressWidth",strResult);
							strResult=conn.executeCommand("kstat -p cpu_info:0:cpu_info0:brand | awk '{print $NF}'").trim();
							Global.Inventory.put("INV_CPU_Description",strResult);
							strResult=conn.executeCommand("kstat -p cpu_info:0:cpu_info0:vendor_id | awk '{print $NF}'").trim();
							Global.Inventory.put("INV_CPU_Manufacturer",strResult);
							// The chip_id lines are passed through uniq and counted with wc -l;
							// that count is stored as the processor count.
							strResult=conn.executeCommand("kstat cpu_info | grep chip_id | uniq | wc -l").trim();
							Global.Inventory.put("INV_CPU_NumberOfProcessors",strResult);
							strResult=conn.executeCommand("kstat cpu_info | grep -sw 'core_id' | wc -l").trim();
							Global.Inventory.put("INV_CPU_NumberOfCores",strResult.trim());
														
							strResult=conn.executeCommand("uname -o \n uname -r \n isainfo -b \n df -k");
							String[] strResults=strResult.split("\n");
							String diskSpace="";
							for (int i=0;i<strResults.length;i++)
							{
								if(i==0){Global.Inventory.put("INV_OS_Version",strResults[i]);}
								if(i==1){Global.Inventory.put("INV_OS_Caption",strResults[i]);}
								if(i==2)
								{
									if(strResults[i].contains("64")){Global.Inventory.put("INV_OS_OSArchitecture","64-bit");}
									else{Global.Inventory.put("INV_OS_OSArchitecture","32-bit");}
								}								
								if(i>2){diskSpace+=strResults[i] + "<br/>";}
							} 
							Global.Inventory.put("INV_DISK_FreeSpace",diskSpace);
							
							strResult=conn.executeCommand("/usr/sbin/prtconf | grep Memory");
							strResults=strResult.split("\n");
							for (int i=0;i<strResults.length;i++)
							{
								String[] s=strResults[i].split(":");
								if(s[0].trim().equals("Memory size"))
								{
									// For "Memory size: 8192 Megabytes" the leading digits 8192
									// are multiplied by 1024, which stores 8388608.
									long memSize = Long.parseLong(s[1].trim().split("\\D")[0]) * 1024;
									Global.Inventory.put("INV_OS_PhysicalMemory",String.valueOf(memSize));
								}			
							}
								
							// update the last values map first time
							this.collectSolarisStats(conn,justStarted);							
							conn.closeSSHConnection();							
						}
						catch (Exception e)
						{
							System.out.println("Error in SSH Connection: Please check Username/Password Details");
							System.out.println("Error Details (" + e.toString() + ") :");
							System.out.println("------------------------------------------------------------------------");
							e.printStackTrace();
							System.out.println("------------------------------------------------------------------------");
							System.out.println("Stopping Server Collector Thread.");
		
							if (exitProcess){System.exit(1);}
							else{return;}
						}
					}
					else if (platform.equals("AIX"))
					{
						try
						{
							// try to open ssh connection
							SSHConnection conn = new SSHConnection(servername,username,password,sshPort);		
							String strResult=conn.executeCommand("hostname");
							Global.Inventory.put("INV_HOSTNAME",strResult);
							
							// Falls back to the bare command name when which returns null;
							// otherwise its trimmed output is used as the full path.
							String lsattrPath = "lsattr";
							String tmp=conn.executeCommand("which lsattr");
							if (tmp != null){lsattrPath = tmp.trim();}
							String cmd = lsattrPath + " -E -l sys0 -a realmem | awk '{print $2}'";
							strResult=conn.executeCommand(cmd);
							// A non-numeric realmem or pagesize reply throws here and stops the
							// thread through the catch below.
							totalMemory=Double.parseDouble(strResult);
							tmp=conn.executeCommand("pagesize");
							pagesize=Double.parseDouble(tmp);
							
							String pconf = "prtconf";
							tmp=conn.executeCommand("which prtconf");
							if (tmp != null){pconf = tmp.trim();}
							strResult=conn.executeCommand(pconf);
							int k;
							String s[];
							
							String[] strResults=strResult.split("\n");
							// Only lines containing a colon with at least two parts are examined,
							// and s[1] is just the text between the first and second colon. Kernel
							// Type and System Model are matched anywhere in the line; the other
							// keys must equal the trimmed text before the colon.
							for (int i=0;i<strResults.length;i++)
							{
								if(strResults[i].contains(":")){
									k = strResults[i].split(":").length;
									if(k>=2){
										s=strResults[i].split(":");
										if(s[0].trim().equals("Number Of Processors")){Global.Inventory.put("INV_CPU_NumberOfProcessors",String.valueOf(new Integer(s[1].trim())));}
										// For "Processor Clock Speed: 1648 MHz" every non-digit
										// run is removed, which leaves "1648".
										if(s[0].trim().equals("Processor Clock Speed")){Global.Inventory.put("INV_CPU_MaximumClockSpeed",s[1].trim().replaceAll("\\D+",""));}
										if(s[0].trim().equals("Processor Type")){Global.Inventory.put("INV_CPU_Manufacturer",s[1]);}
										if(s[0].trim().equals("Processor Version")){Global.Inventory.put("INV_CPU_Description",s[1]);}
										if(s[0].trim().equals("Processor Implementation Mode")){Global.Inventory.put("INV_CPU_Architecture",s[1]);}
										if(s[0].trim().equals("CPU Type")){Global.Inventory.put("INV_CPU_AddressWidth",s[1]);}
										if(strResults[i].contains("Kernel Type")){Global.Inventory.put("INV_OS_OSArchitecture", s[1]);}
										if(strResults[i].contains("System Model")){Global.Inventory.put("INV_System_Model", s[1]);}
										if(s[0].trim().equals("Memory Size")){Global.Inventory.put("INV_OS_PhysicalMemory",s[1].trim() );}
										if(s[0].trim().equals("IP Address")){Global.Inventory.put("INV_IPAddress",s[1].trim());}
										if(s[0].trim().equals("Firmware Version")){Global.Inventory.put("INV_Firmware_Version",s[1].trim());}
									}
								}										
							}
														
							strResult=conn.executeCommand("oslevel -r \n df -k");
							strResults=strResult.split("\n");
							String diskSpace="";
							for (int i=0;i<strResults.length;i++)
							{
								if(i==0){
									Global.Inventory.put("INV_OS_Version",strResults[i]);
								}
								if(i>=1){
									diskSpace+=strResults[i] + "<br/>";
								}
							} 
							Global.Inventory.put("INV_DISK_FreeSpace",diskSpace);
								
							// The AIX pass primes no CPU or disk baselines, because
							// collectAIXStats samples those over its own window on each call.
							conn.closeSSHConnection();							
						}
						catch (Exception e)
						{
							System.out.println("Error in SSH Connection: Please check Username/Password Details");
							System.out.println("Error Details (" + e.toString() + ") :");
							System.out.println("------------------------------------------------------------------------");
							e.printStackTrace();
							System.out.println("------------------------------------------------------------------------");
							System.out.println("Stopping Server Collector Thread.");
		
							if (exitProcess){System.exit(1);}
							else{return;}
						}
					}
					// Cleared after every platform branch, including unmatched ones, so the
					// inventory block runs only once per thread.
					justStarted=false;
				}
	
				// wait a second before checking for the next interval
				sleep(1000);
	
				// flag to indicate we're on an aggregation interval
				boolean wholeInterval=false;
				
				// are we on an aggregation interval
				if (subMinute)
				{
					// In sub-minute mode the fractional minute value goes to the timer; otherwise
					// the whole-minute value does. Both calls pass 1 as the second argument.
					if (timer.isAggInterval(this.dAggInterval, 1)){wholeInterval = true;} 
				}
				else
				{
					if (timer.isAggInterval(this.aggInterval, 1)){wholeInterval = true;}
				}
                
				// Collection and archiving happen only on polls that the timer reports as a
				// boundary; other polls just sleep again.
				if (wholeInterval)
				{
					// get the current date/time for this interval
					Date runTime = new Date();
					runTime.setTime(System.currentTimeMillis());
					
					// run the collection process
					try
					{
						// Windows collection reruns the script without the Inventory flag and
						// converts every key by its suffix, using the baselines kept from the
						// previous cycle.
						if (platform.equals("WINDOWS"))
						{
							// execute the vb script to collect performance info
							runAgentScript(Global.agentDir + f + "agent.vbs", outputFile, false);
						
							// load output into java properties object
							Properties p1 = new Properties();
							File fc = new File(".");
							p1.load(new FileInputStream(outputFile));
							
							// Calculation of aggregation interval for windows (machine time!)
							Double newTime = new Double(p1.getProperty("Timestamp"));
							// TickFrequency is divided into the raw Timestamp difference by the
							// _PAT, _PCBC and _PCC conversions below.
							Double tickFreq = new Double(p1.getProperty("TickFrequency"));
							Double oldTime = hshLastVals.get("Timestamp");
							// The Timestamp difference is divided by 10,000,000, so a difference
							// of 600,000,000 becomes an interval of 60.0 seconds. The old value
							// must already be in hshLastVals; if it is missing, unboxing throws
							// and the cycle ends in the retry catch.
							Double interval = ((newTime - oldTime)/10000000);
							
							// A negative difference, such as after the remote counter restarts,
							// falls back to 60 seconds instead of producing negative rates.
							if (interval < 0){ interval = 60.0;}
							System.out.println("OS Agg Interval: " + runTime.toString() + " [" + interval + "]");
				
							Enumeration enu=p1.propertyNames();
							while (enu.hasMoreElements()) 
							{
								String p1Key=enu.nextElement().toString();
								// DiskInfo values hold a name, a used figure and a free figure
								// separated by semicolons. They are stored whole in
								// Global.driveSpace, not turned into deltas, and a malformed entry
								// is logged and skipped without stopping the other keys.
								if (p1Key.startsWith("DiskInfo")) 
								{	
									try
									{
										// here we get the warning <data>;#ProviderName,used,freespace
										String j[]=p1.getProperty(p1Key).split(";");
										Double[] newD=new Double[]{Double.parseDouble(j[1]),Double.parseDouble(j[2])}; 
										Global.driveSpace.put(j[0],newD);
									}catch (Exception ex){System.out.println("Error in DiskInfo function");ex.printStackTrace();}
								}
								else
								{
									// locale-aware number parsing
									Number n=NumberFormat.getInstance().parse(p1.getProperty(p1Key));
									// Every numeric key, Timestamp included, is turned into a
									// statistic by its suffix and then becomes the baseline for
									// the next cycle. A key with no recognised suffix is only
									// stored as a baseline.
									Double  d=new Double(n.doubleValue());  
									
									if (p1Key.endsWith("_ACT"))
									{
										Global.statValues.put(p1Key,d);
									}
									// _CUM publishes the raw increase: 1500 after 1200 gives 300,
									// and a counter that went backwards gives its new value.
									if (p1Key.endsWith("_CUM"))
									{
										Global.statValues.put(p1Key,diff(d,hshLastVals.get(p1Key)));
									}
									// _RATES divides the increase by the interval in seconds, so
									// an increase of 1200 over 60 s gives 20 per second.
									if (p1Key.endsWith("_RATES"))
									{
										// get the difference 
										Double c=diff(d,hshLastVals.get(p1Key));
										Global.statValues.put(p1Key,c/interval);
									}
									// _RATEN divides by the raw Timestamp difference instead of
									// seconds, and _RATEP multiplies that ratio by 100 to give a
									// percentage.
									if (p1Key.endsWith("_RATEN"))
									{
										// get the difference 
										Double c=diff(d,hshLastVals.get(p1Key));
										Global.statValues.put(p1Key,c/(newTime - oldTime));
									}
									if (p1Key.endsWith("_RATEP"))
									{
										// get the difference 
										Double c=diff(d,hshLastVals.get(p1Key));
										Global.statValues.put(p1Key,(c/(newTime - oldTime) * 100));
									}									
									
									// _PAT divides elapsed seconds (time difference / tick
									// frequency) by the counter increase, which gives time per
									// counted event. With 60 s elapsed and an increase of 120 it
									// gives 0.5.
									if (p1Key.endsWith("_PAT"))
									{
										Double PAT = (newTime - oldTime)/tickFreq/diff(d,hshLastVals.get(p1Key));
										Global.statValues.put(p1Key,PAT);
									}
									
									// _PCBC and _PCC divide the increase by elapsed seconds. With
									// a time difference of 600,000,000, a frequency of 10,000,000
									// and an increase of 3000, the result is 3000 / 60 = 50.
									if (p1Key.endsWith("_PCBC") || p1Key.endsWith("_PCC"))
									{
										Double PCC = 0.0;
										// get the difference 
										Double c=diff(d,hshLastVals.get(p1Key));
										PCC=c/((newTime - oldTime) / tickFreq);
										Global.statValues.put(p1Key,PCC);
									}
									
									// update buffer for next cycle
									hshLastVals.put(p1Key,d);
	
								}  
							} 
						}
						else if (platform.equals("LINUX"))
						{
							// try to open ssh connection
							SSHConnection conn = new SSHConnection(servername,username,password,sshPort);
							// justStarted is false by now, so this call publishes deltas measured
							// from the previous call's baselines.
							collectStats(conn, justStarted);							
							conn.closeSSHConnection();
						}
						else if (platform.equals("SOLARIS"))
						{
							// try to open ssh connection
							SSHConnection conn = new SSHConnection(servername,username,password,sshPort);
							collectSolarisStats(conn, justStarted);							
							conn.closeSSHConnection();
						}
						else if (platform.equals("AIX"))
						{
							// try to open ssh connection
							SSHConnection conn = new SSHConnection(servername,username,password,sshPort);
							collectAIXStats(conn, justStarted);							
							conn.closeSSHConnection();
						}
						
						// Runs after every successful collection, even when no platform branch
						// matched, so the archiver sees whatever is currently in the shared maps.
						Global.theArchiver.archive(serverid);
					}
					catch (Exception e)
					{
						System.out.println("Error in Connection " + e.toString());
						e.printStackTrace();
						
						Date lostConDate = new Date();
						lostConDate.setTime(System.currentTimeMillis());
						System.out.println(lostConDate.toString() + " - Lost Connection to " + servername + ". Retrying after 60 seconds.......");
						// After a failed interval the thread waits 60 seconds and goes back to
						// polling. Baselines are left as the failed attempt left them, so the next
						// deltas may cover a longer span.
						Thread.sleep(60000);
					}
	
				}
			}
		}
		catch (Exception e)
		{
			// Reaching here ends the thread for good; no restart is attempted.
			System.out.println("Error in Server Collector");
			System.out.println("-----------------");
			System.out.println();
			e.printStackTrace();
		}
	}
	
	private void collectStats(SSHConnection conn, Boolean justStarted)
	{
		try
		{
			// collect the aggregation interval - runs on each interval - returns 0 seconds if we're just starting
			Double interval=0.0;
			// The interval is measured with the target's own epoch clock, in whole seconds, not
			// with local time.
			String iv=conn.executeCommand("date '+%s'");
			if (justStarted)
			{
			}
			else
			{
				// Two readings 60 s apart give 60.0. If the remote clock moved backwards, diff
				// returns the raw epoch value instead, which makes the rates below close to zero.
				interval = diff(new Double(iv),hshLastVals.get("TimeStamp"));
				// Output the interval time
				Date runTime = new Date();
				runTime.setTime(System.currentTimeMillis());
				System.out.println("OS Agg Interval: " + runTime.toString() + " [" + interval + "]");				
			}
			// add/update buffer with new timestamp
			hshLastVals.put("TimeStamp", new Double(iv));
			
			// get hashmap of current vmstat data
			HashMap<String,Double> currVals = new HashMap<String,Double>();
			// A vmstat -s line such as "  8000000 K total memory" yields the number 8000000 and
			// the name "K total memory". The name is everything after the first digit run,
			// trimmed.
			String[] results=conn.executeCommand("vmstat -s").split("\n");
			for (int i=0;i<results.length;i++)
			{
				Double d=new Double(results[i].trim().split(" ")[0]);
				String name = results[i].split("(\\d+)")[1].trim();
				currVals.put(name,d);
				// Names with a "K " unit marker are also stored with every "K " removed, so "total
				// memory" and "free memory" can be looked up without the unit.
				if (name.startsWith("K "))
				{
					name = name.replaceAll("K ","");
					currVals.put(name,d);
				}
			}
				
			// do CPU stats if possible
			if (!justStarted)
			{
				// get sum for periods
				Double activeCPU = currVals.get("non-nice user cpu ticks")+currVals.get("system cpu ticks")+currVals.get("IO-wait cpu ticks");
				// Every CPU share is the increase of one counter divided by the increase of the
				// four counters together. For user +300, system +100, IO-wait +50 and idle +550
				// the total is 1000, giving TotalCPU 45, UserCPU 30, SystemCPU 10 and IOWaitCPU 5.
				Double totalCPU = diff((currVals.get("non-nice user cpu ticks")+currVals.get("system cpu ticks")+currVals.get("IO-wait cpu ticks")+currVals.get("idle cpu ticks")),hshLastVals.get("totalCPU_DIFF"));
				Global.statValues.put("TotalCPU_DIFF",diff(activeCPU,hshLastVals.get("activeCPU_DIFF"))/totalCPU * 100);
				
				Global.statValues.put("UserCPU_DIFF",diff(currVals.get("non-nice user cpu ticks"),hshLastVals.get("UserCPU_DIFF"))/totalCPU * 100);
				Global.statValues.put("SystemCPU_DIFF",diff(currVals.get("system cpu ticks"),hshLastVals.get("SystemCPU_DIFF"))/totalCPU * 100);
				Global.statValues.put("IOWaitCPU_DIFF",diff(currVals.get("IO-wait cpu ticks"),hshLastVals.get("IOWaitCPU_DIFF"))/totalCPU * 100);
				
				Global.statValues.put("UsedMemory_ACT",currVals.get("used memory"));
				Double usedMem = ((currVals.get("total memory")-currVals.get("free memory")-currVals.get("buffer memory")-currVals.get("swap cache")));
				// The memory from vmstat -s's own "used memory" line, stored just above, is
				// replaced by total minus free, buffer and swap cache. With 8,000,000 total,
				// 2,000,000 free, 500,000 buffer and 1,500,000 cache, used is 4,000,000 (50%) and
				// free is reported as 4,000,000.
				Global.statValues.put("UsedMemory_ACT",usedMem);
				Global.statValues.put("PercMemoryUsed_ACT",(usedMem/currVals.get("total memory") * 100));
				Global.statValues.put("FreeMemory_ACT",(currVals.get("total memory") - usedMem));
			}
	
			// Baselines are written on every call, including the priming call. The publishing
			// block above always reads the values that the previous call left here.
			hshLastVals.put("activeCPU_DIFF",currVals.get("non-nice user cpu ticks")+currVals.get("system cpu ticks")+currVals.get("IO-wait cpu ticks"));
			hshLastVals.put("totalCPU_DIFF",currVals.get("non-nice user cpu ticks")+currVals.get("system cpu ticks")+currVals.get("IO-wait cpu ticks")+currVals.get("idle cpu ticks"));
			
			hshLastVals.put("UserCPU_DIFF",currVals.get("non-nice user cpu ticks"));
			hshLastVals.put("SystemCPU_DIFF",currVals.get("system cpu ticks"));
			hshLastVals.put("IOWaitCPU_DIFF",currVals.get("IO-wait cpu ticks"));
			hshLastVals.put("IdleCPU_DIFF",currVals.get("IO-wait cpu ticks"));
			
			double readBytes=0.0,writeBytes=0.0,weightedIO=0.0,msIO=0.0,readops=0.0,writeops=0.0;
			Vector<String> diskPart = new Vector<String>();
			// get a hashmap of 2 nos and their partition name to be used to get iostat info
			HashMap<String,String> partNames = new HashMap<String,String>();
			// /proc/partitions rows have four columns: major, minor, block count and name. The
			// header row is dropped because its fourth column is "name", blank lines are dropped
			// by the length test, and rows with major number 253 are excluded.
			results=conn.executeCommand("cat /proc/partitions").split("\n");
			String key;
			String[] j;
			for(int i=0;i<results.length;i++)
			{
				j=results[i].trim().split("\\s+");
				if (j.length == 4 && !(j[3].equals("name")))
				{
					key=j[0] + ":" + j[1];
					if(Integer.parseInt(j[0]) != 253)
					{
						//insert into vector
						diskPart.add(j[3]);
						
						//insert into map
						partNames.put(key, j[3]);
						
					}
				}			
			}
			
			if(justStarted)
			{
				// The chosen device list is printed once, on the priming call, to show which
				// devices feed the disk totals.
				System.out.println("Disk Partitions: " + diskPart);
			}
			
			results=conn.executeCommand("cat /proc/diskstats").split("\n");
			for(int i=0;i<results.length;i++)
			{
				j=results[i].trim().split("\\s+");
				// Only rows for listed devices with at least 14 fields count. Index 3 is reads
				// completed, 5 sectors read, 7 writes completed, 9 sectors written, 12
				// milliseconds doing I/O and 13 weighted milliseconds.
				if (j.length >= 14 && diskPart.contains(j[2]))
				{
					// Collect stats for each device
					readops+=new Double(j[3]);
					// Sectors in /proc/diskstats are 512 bytes, so halving gives KB and dividing
					// by 1024 gives MB: 2048 sectors become 1 MB.
					readBytes+=new Double(j[5])/2/1024;
					writeops+=new Double(j[7]);
					writeBytes+=new Double(j[9])/2/1024;
					msIO+=new Double(j[12]);
					weightedIO+=new Double(j[13]);					
				}
			}
			if (!justStarted)
			{
				Global.statValues.put("ReadOPS_RATES",diff(readops,hshLastVals.get("ReadOPS_RATES"))/interval);
				Global.statValues.put("ReadMBS_RATES",diff(readBytes,hshLastVals.get("ReadMBS_RATES"))/interval);
				Global.statValues.put("WriteOPS_RATES",diff(writeops,hshLastVals.get("WriteOPS_RATES"))/interval);
				Global.statValues.put("WriteMBS_RATES",diff(writeBytes,hshLastVals.get("WriteMBS_RATES"))/interval);
				// average number of ops pending
				Global.statValues.put("DiskQueueLength_DIFF",diff(weightedIO,hshLastVals.get("weightedIO_DIFF"))/(interval*1000));
			}
			
			hshLastVals.put("ReadOPS_RATES",readops);
			hshLastVals.put("ReadMBS_RATES",readBytes);
			hshLastVals.put("WriteOPS_RATES",writeops);
			hshLastVals.put("WriteMBS_RATES",writeBytes);
			hshLastVals.put("msIO_DIFF",msIO);
			hshLastVals.put("weightedIO_DIFF",weightedIO);
						
			// check for network calcs
			try
			{
				double KBytesIn=0.0;
				double KBytesOut=0.0;
				double packetsInErrors=0.0;
				double packetsOutErrors=0.0;
				// Each interface block is found by a line containing "Ethernet" and is then read
				// line by line until a blank line. Both the older "RX bytes:" layout and the newer
				// "RX packets N bytes B" layout are accepted. Any failure here is reported only on
				// the priming call, and the rest of collectStats carries on.
				results=conn.executeCommand("/sbin/ifconfig").split("\n");
				for(int i=0;i<results.length;i++)
				{
					if (results[i].contains("Ethernet"))
					{
						String xmitPackets[]=new String[0];
						String recvPackets[]=new String[0];
						String recvBytes="";
						do
						{
							if (results[i].contains("RX packets:"))
							{
								recvPackets=results[i].trim().split("\\s+");
							}
							if (results[i].contains("TX packets:"))
							{
								xmitPackets=results[i].trim().split("\\s+");
							}
							if (results[i].contains("RX bytes:"))
							{
								recvBytes=results[i];
							}
							// net-tools 2.x: "RX packets N  bytes B (..)" and "RX errors E .." lines
							String[] w=results[i].trim().split("\\s+");
							// For the newer layout "RX packets 100  bytes 20480 (20.0 KB)" the
							// fourth token is "bytes" and 20480 adds 20 KB. Such lines not
							// starting with RX are counted as outbound.
							if (w.length>4 && w[3].equals("bytes"))
							{
								if (w[0].equals("RX"))
									KBytesIn+=new Double(w[4])/1024;
								else
									KBytesOut+=new Double(w[4])/1024;
							}
							// "RX errors 3  dropped 0 ..." adds 3 to the inbound errors; other
							// lines with "errors" as their second token count as outbound.
							if (w.length>2 && w[1].equals("errors"))
							{
								if (w[0].equals("RX"))
									packetsInErrors+=new Double(w[2]);
								else
									packetsOutErrors+=new Double(w[2]);
							}
	
							// The inner loop moves the shared index itself, and the outer for then
							// steps past the blank line that ended the block.
							i+=1;
						}
						while(i<results.length && !(results[i].trim().equals("")));
	
						// The older layout is parsed only when a "RX bytes:" line was seen, so
						// newer-layout blocks are not counted twice.
						if(!recvBytes.equals(""))
						{
							String startRXB="RX bytes:";
							String startTXB="TX bytes:";
							// For "RX bytes:1048576 (1.0 MB)  TX bytes:2048 (2.0 KB)" k and l
							// point just past each label, and the digits up to the next space give
							// 1024 KB in and 2 KB out.
							int k=recvBytes.indexOf(startRXB)+startRXB.length();
							int l=recvBytes.indexOf(startTXB)+startTXB.length();
	
							KBytesIn+=new Double(recvBytes.substring(k,recvBytes.indexOf(" ",k)))/1024;
							// The third token of the "RX packets:" and "TX packets:" lines is
							// "errors:N", and N is taken after the colon.
							packetsInErrors+=new Double(recvPackets[2].split(":")[1]);
							KBytesOut+=new Double(recvBytes.substring(l,recvBytes.indexOf(" ",l)))/1024;
							packetsOutErrors+=new Double(xmitPackets[2].split(":")[1]);
						}
					}	
				}
				
				if (!justStarted)
				{
					Global.statValues.put("NetRecvKBS_RATES",diff(KBytesIn,hshLastVals.get("NetRecvKBS_RATES"))/interval);
					// Error counts are published as raw increases per interval, not divided by
					// time like the byte rates.
					Global.statValues.put("NetRecvErrors_DIFF",diff(packetsInErrors,hshLastVals.get("NetRecvErrors_DIFF")));
					Global.statValues.put("NetSendKBS_RATES",diff(KBytesOut,hshLastVals.get("NetSendKBS_RATES"))/interval);
					Global.statValues.put("NetSendErrors_DIFF",diff(packetsOutErrors,hshLastVals.get("NetSendErrors_DIFF")));
					
				}
				
				hshLastVals.put("NetRecvKBS_RATES",KBytesIn);
				hshLastVals.put("NetRecvErrors_DIFF",packetsInErrors);
				hshLastVals.put("NetSendKBS_RATES",KBytesOut);
				hshLastVals.put("NetSendErrors_DIFF",packetsOutErrors);
			}
			catch (Exception n)
			{
				if(justStarted)
				{
					System.out.println("Error gathering network statistics");
					n.printStackTrace();
				}
			}		
			
			// get drive space
			results = conn.executeCommand(Global.linuxDF).split("\n");
			for (int i=0;i<results.length;i++)
			{
				// Row 0, the header of the Global.linuxDF output, is skipped. Each other row is
				// keyed as "column0 [column1]" with columns 4 and 3 stored, and a bad row is
				// logged and skipped.
				if(i>0)
				{
					try
					{
						j=results[i].trim().split("\\s+");
						Double[] newD=new Double[]{Double.parseDouble(j[4]),Double.parseDouble(j[3])}; 
						Global.driveSpace.put(j[0] + " [" + j[1] + "]",newD);	
					}
					catch (Exception ex){System.out.println("Error in DiskInfo function " + ex.toString());ex.printStackTrace();}				
				}	
			}
			
			// get the run queue from the load average
			try
			{
				// The eleventh blank-separated field of uptime is taken and its comma removed. For
				// "10:00:00 up 3 days, 2:01, 1 user, load average: 0.15, 0.10, 0.05" that field is
				// "0.10,", so the result depends on uptime's layout.
				String loadString = conn.executeCommand("uptime | awk '{print $11}'");
				Global.statValues.put("RQ_ACT",Double.parseDouble(loadString.replaceAll(",", "")));
			}
			catch (Exception n)
			{
				if(justStarted)
				{
					System.out.println("Error collecting run queue statistics (" + n.toString() + ")");
					n.printStackTrace();
				}
			}			
		}
		catch (Exception e)
		{
			// A failure anywhere above ends the call early. Statistics and baselines written
			// before that point stay, and later ones keep the previous cycle's values.
			System.out.println("Error in collectStats: " + e.toString());
			System.out.println(hshLastVals.toString());
			e.printStackTrace();
		}
	}
	
	
	private void collectSolarisStats(SSHConnection conn,Boolean justStarted)
	{
		try
		{
			// collect the aggregation interval - runs on each interval - returns 0 seconds if we're just starting
			Double interval=0.0;
			// Perl prints the remote epoch in whole seconds, which serves as the timestamp on
			// Solaris in place of date +%s.
			String iv=conn.executeCommand("perl -e 'print int(time)'\n");
			
			if (justStarted)
			{
			}
			else
			{
				interval = diff(new Double(iv),hshLastVals.get("TimeStamp"));
				// Output the interval time
				Date runTime = new Date();
				runTime.setTime(System.currentTimeMillis());
				System.out.println("OS Agg Interval: " + runTime.toString() + " [" + interval + "]");				
			}
			// add/update buffer with new timestamp
			hshLastVals.put("TimeStamp", new Double(iv));
			
			// get hashmap of current vmstat data
			HashMap<String,Double> currVals = new HashMap<String,Double>();
			// Solaris vmstat -s names such as "user   cpu" keep their inner spaces and are looked
			// up exactly as written below.
			String[] results=conn.executeCommand("vmstat -s").split("\n");
			for (int i=0;i<results.length;i++)
			{
				Double d=new Double(results[i].trim().split(" ")[0]);
				String name = results[i].split("(\\d+)")[1].trim();
				currVals.put(name,d);
			}
				
			// do CPU stats if possible
			if (!justStarted)
			{
				// get sum for periods
				Double activeCPU = currVals.get("user   cpu")+currVals.get("system cpu")+currVals.get("wait   cpu");
				Double totalCPU = diff((currVals.get("user   cpu")+currVals.get("system cpu")+currVals.get("wait   cpu")+currVals.get("idle   cpu")),hshLastVals.get("totalCPU_DIFF"));
				Global.statValues.put("TotalCPU_DIFF",diff(activeCPU,hshLastVals.get("activeCPU_DIFF"))/totalCPU * 100);
				
				Global.statValues.put("UserCPU_DIFF",diff(currVals.get("user   cpu"),hshLastVals.get("UserCPU_DIFF"))/totalCPU * 100);
				Global.statValues.put("SystemCPU_DIFF",diff(currVals.get("system cpu"),hshLastVals.get("SystemCPU_DIFF"))/totalCPU * 100);
				Global.statValues.put("IOWaitCPU_DIFF",diff(currVals.get("wait   cpu"),hshLastVals.get("IOWaitCPU_DIFF"))/totalCPU * 100);
			}
	
			hshLastVals.put("activeCPU_DIFF",currVals.get("user   cpu")+currVals.get("system cpu")+currVals.get("wait   cpu"));
			hshLastVals.put("totalCPU_DIFF",currVals.get("user   cpu")+currVals.get("system cpu")+currVals.get("wait   cpu")+currVals.get("idle   cpu"));
			
			hshLastVals.put("UserCPU_DIFF",currVals.get("user   cpu"));
			hshLastVals.put("SystemCPU_DIFF",currVals.get("system cpu"));
			hshLastVals.put("IOWaitCPU_DIFF",currVals.get("wait   cpu"));
			hshLastVals.put("IdleCPU_DIFF",currVals.get("wait   cpu"));
			
			// collect memory stats
			String pageSize_str = conn.executeCommand("pagesize").trim();
			String freemem_pages_str = conn.executeCommand("kstat -p unix:0:system_pages:freemem | awk '{print $NF}'").trim();
			String totalmem_pages_str = conn.executeCommand("kstat -p unix:0:system_pages:physmem | awk '{print $NF}'").trim();
			// Page counts times the page size give bytes. With 1,048,576 physical pages, 262,144
			// free and 8192-byte pages, used is 6,291,456 after dividing by 1024 and the usage is
			// 75%. Memory needs no baseline, so it is published on the priming call too.
			double freemem = Long.parseLong(freemem_pages_str) * Long.parseLong(pageSize_str);
			double totalmem = Long.parseLong(totalmem_pages_str) * Long.parseLong(pageSize_str);
			Double usedMem = ((totalmem-freemem)/1024.0);
			Global.statValues.put("UsedMemory_ACT",usedMem);
			Global.statValues.put("PercMemoryUsed_ACT",(((totalmem-freemem)/totalmem) * 100));
			Global.statValues.put("FreeMemory_ACT",freemem);
			
			// collect disk stats
			double readops=0.0,writeops=0.0,readKBytes=0.0,writeKBytes=0.0,actQue=0.0;
			// The first two lines of iostat -Irx output are skipped. Every later comma-separated
			// row adds fields 1 to 5, and fields 3 and 4 are divided by 1024 before they are
			// added.
			results=conn.executeCommand("iostat -Irx").split("\n");
			// skip the header lines
			for (int i=2;i<results.length;i++)
			{
				String[] j=results[i].trim().split(",");
				readops+=new Double(j[1]);
				readKBytes+=new Double(j[3])/1024;
				writeops+=new Double(j[2]);
				writeKBytes+=new Double(j[4])/1024;
				actQue+=new Double(j[5]);
			}
						
			// rates are per second
			if (!justStarted)
			{
				// The totals are turned into rates by dividing their increase by the interval. The
				// queue figure below is a plain increase.
				Global.statValues.put("ReadOPS_RATES",diff(readops,hshLastVals.get("ReadOPS_RATES"))/interval);
				Global.statValues.put("ReadMBS_RATES",diff(readKBytes,hshLastVals.get("ReadMBS_RATES"))/interval);
				Global.statValues.put("WriteOPS_RATES",diff(writeops,hshLastVals.get("WriteOPS_RATES"))/interval);
				Global.statValues.put("WriteMBS_RATES",diff(writeKBytes,hshLastVals.get("WriteMBS_RATES"))/interval);
				Global.statValues.put("DiskQueueLength_DIFF",diff(actQue,hshLastVals.get("DiskQueueLength_DIFF")));
			}
			
			hshLastVals.put("ReadOPS_RATES",readops);
			hshLastVals.put("ReadMBS_RATES",readKBytes);
			hshLastVals.put("WriteOPS_RATES",writeops);
			hshLastVals.put("WriteMBS_RATES",writeKBytes);
			hshLastVals.put("DiskQueueLength_DIFF",actQue);
			
			// collect network
			double inKbytes=0.0,outKbytes=0.0,inErrors=0.0,outErrors=0.0;
			// kstat -p prints "module:instance:name:statistic value". Non-numeric values count as
			// 0, and rows containing "link" are filtered out before summing.
			results=conn.executeCommand("kstat -p -c net | egrep '(rbytes64|obytes64|ierrors|oerrors)' | grep -v 'link'").split("\n");
			for (int i=0;i<results.length;i++)
			{
				String[] j=results[i].trim().split("\\s+");
				String x = j[1].trim();
				Double d=0.0;
				if (Utils.isNumeric(x)){d=new Double(x);}
				// A row is tested against all four statistic names, so each value is added to
				// whichever total it matches. Byte counters are divided by 1024 to give KB.
				if (results[i].contains("rbytes64")){inKbytes+=d/1024;}
				if (results[i].contains("obytes64")){outKbytes+=d/1024;}
				if (results[i].contains("ierrors")){inErrors+=d;}
				if (results[i].contains("oerrors")){outErrors+=d;}
			}
			
			if (!justStarted)
			{
				Global.statValues.put("NetRecvKBS_RATES",diff(inKbytes,hshLastVals.get("NetRecvKBS_RATES"))/interval);
				Global.statValues.put("NetRecvErrors_DIFF",diff(inErrors,hshLastVals.get("NetRecvErrors_DIFF")));
				Global.statValues.put("NetSendKBS_RATES",diff(outKbytes,hshLastVals.get("NetSendKBS_RATES"))/interval);
				Global.statValues.put("NetSendErrors_DIFF",diff(outErrors,hshLastVals.get("NetSendErrors_DIFF")));
				
			}
			
			hshLastVals.put("NetRecvKBS_RATES",inKbytes);
			hshLastVals.put("NetRecvErrors_DIFF",inErrors);
			hshLastVals.put("NetSendKBS_RATES",outKbytes);
			hshLastVals.put("NetSendErrors_DIFF",outErrors);			
			
			// get drive space
			results = conn.executeCommand(Global.solarisDF).split("\n");
			for (int i=0;i<results.length;i++)
			{
				// Row 0 of the Global.solarisDF output is skipped; other rows are stored like the
				// Linux drive-space rows.
				if(i>0)
				{
					try
					{
						String j[]=results[i].trim().split("\\s+");
						Double[] newD=new Double[]{Double.parseDouble(j[4]),Double.parseDouble(j[3])}; 
						Global.driveSpace.put(j[0] + " [" + j[1] + "]",newD);	
					}
					catch (Exception ex){System.out.println("Error in DiskInfo function " + ex.toString());ex.printStackTrace();}				
				}	
			}
			
		}
		catch (Exception e)
		{
			System.out.println("Error in collectSolarisStats: " + e.toString());
			System.out.println(hshLastVals.toString());
			e.printStackTrace();
		}
	}
	
	private void collectAIXStats(SSHConnection conn,Boolean justStarted)
	{
		try
		{
			// begin is used only to log how long the sampling took.
			long begin = System.currentTimeMillis();
			Date runTime = new Date();
			runTime.setTime(System.currentTimeMillis());
			// sample for the number of seconds left until the next aggregation boundary
			int interval = 0;
			String cmd;
			
			// Below one minute aggInterval itself is used; otherwise the seconds are converted
			// back to whole minutes.
			if (aggIntervalSecs < 60)
			{
				interval = aggInterval;
			}
			else
			{
				interval = (aggIntervalSecs/60);
			}
			
			// Seconds left until the next whole boundary. For a 5-minute interval at 10:07:20 this
			// is (5 - 1 - 2) × 60 + (60 - 20) = 160, so sampling ends at 10:10:00.
			interval = (interval - 1 - (runTime.getMinutes()%interval)) * 60 + (60 - runTime.getSeconds());
			
			// get network stats
			cmd = "netstat -v";
			// Reads the adapter counters once before sampling, as this call's own baseline. A
			// "Bytes: tx Bytes: rx" line gives send bytes at token 1 and receive bytes at token 3,
			// and with several adapters the last line wins.
			String results[]=conn.executeCommand(cmd).split("\n");
			for (int i=0;i<results.length;i++)
			{
				if(results[i].startsWith("Bytes:"))
				{
					hshLastVals.put("NetRecvKBS_RATES", Double.parseDouble(results[i].split("\\s+")[3].trim()));
					hshLastVals.put("NetSendKBS_RATES", Double.parseDouble(results[i].split("\\s+")[1].trim()));
					
				}
				// For "Transmit Errors: 0  Receive Errors: 4" token 2 is the send count and token
				// 5 the receive count.
				if(results[i].startsWith("Transmit Errors:"))
				{
					hshLastVals.put("NetRecvErrors_DIFF", Double.parseDouble(results[i].split("\\s+")[5].trim()));
					hshLastVals.put("NetSendErrors_DIFF", Double.parseDouble(results[i].split("\\s+")[2].trim()));
					
				}
			}
			
			// run the concurrent background commands
			String cmd2 = "iostat -t " + interval + " 1 | tail -1 &";
			String cmd3 = "vmstat " + interval + " 1 | tail -1 &"; 
			String cmd4 = "iostat -sd " + interval + " 1 | grep '^ ' | tail -1 &";
			double readops, writeops, readKBps, writeKBps;
			double disk_q = 0.0;
			int val;
			// run the disk queue calls
			// the tail -2 | head -1 gets the middle line
			String cmd5 = "iostat -sD " + interval + " 1 | tail -2 | head -1 &";
			// The four commands go in one request, and the returned lines are told apart only by
			// how many blank-separated tokens they have.
			cmd = cmd2 + "\n" + cmd3 + "\n" + cmd4 + "\n" + cmd5;
			results=conn.executeCommand(cmd).split("\n");
			for (int i=0;i<results.length;i++)
			{
				val = results[i].trim().split("\\s+").length;
				// iostat -t CPU line
				if (val == 8)
				{
					if (Global.loggingEnabled && aixStarted){System.out.println("CPU Stats: [" + results[i].trim() + "]");}
					
					String[] j=results[i].trim().split("\\s+");
					// On a CPU line with 8 tokens, token 2 is user, 3 system, 4 idle and 5 IO
					// wait. Total use is 100 minus idle, so idle 70 gives 30.
					Global.statValues.put("TotalCPU_DIFF", 100.0 - Double.parseDouble(j[4]));
					Global.statValues.put("UserCPU_DIFF", Double.parseDouble(j[2]));
					Global.statValues.put("SystemCPU_DIFF", Double.parseDouble(j[3]));
					Global.statValues.put("IOWaitCPU_DIFF", Double.parseDouble(j[5]));
					
				}
				// vmstat line
				if (val == 19)
				{
					if (Global.loggingEnabled && aixStarted){System.out.println("Memory Stats: [" + results[i].trim() + "]");}
					
					String[] j=results[i].trim().split("\\s+");
					// On a 19-token vmstat line, token 3 is free pages and token 0 the run queue.
					// For example, 100,000 pages × 4096 / 1024 = 400,000, and against a
					// totalMemory of 1,600,000 that gives 1,200,000 used (75%).
					Double freeMem= Double.parseDouble(j[3]) * pagesize / 1024;
					Global.statValues.put("FreeMemory_ACT",freeMem);
					
					Global.statValues.put("UsedMemory_ACT",totalMemory - freeMem);
					
					Global.statValues.put("PercMemoryUsed_ACT",(totalMemory - freeMem)/totalMemory * 100);
					
					Global.statValues.put("RQ_ACT",Double.parseDouble(j[0]));
				}
				
				// iostat -sd line - handle output with or without the timestamp at the front
				val = results[i].trim().split("\\s+").length;
				if (val == 5 || val == 4)
				{
					int k = 0;
					// A 4-token line lacks the leading name column, so k = 1 shifts every index
					// left by one.
					if (val == 4){k=1;}
					if (Global.loggingEnabled && aixStarted){System.out.println("Disk I/O Stats: [" + results[i] + "]");}
					
					// tps   Kb_read  Kb_wrtn tapes: tps   kB_read      kB_wrtn
					String[] j=results[i].trim().split("\\s+");
					// The two kilobyte columns are divided by 1024 to give MB. Only the MB figures
					// are divided by the interval below; the split transfer counts are stored as
					// read.
					readKBps=Double.parseDouble(j[3-k])/1024;
					writeKBps=Double.parseDouble(j[4-k])/1024;
					
					Double t=Double.parseDouble(j[2-k]);
					Double.parseDouble(j[1-k]);
					// split the transfers between reads and writes by their share of the data volume
					Double rd_k=t*readKBps/(readKBps + writeKBps);
					Double wr_k=t*writeKBps/(readKBps + writeKBps);
					
					readops = rd_k;
					writeops = wr_k;
					
					Global.statValues.put("ReadOPS_RATES",readops);
					Global.statValues.put("ReadMBS_RATES",readKBps/interval);
					Global.statValues.put("WriteOPS_RATES",writeops);
					Global.statValues.put("WriteMBS_RATES",writeKBps/interval);
				}
				
				// iostat -sD queue line
				if (results[i].trim().split("\\s+").length == 6)
				{
					String[] j=results[i].trim().split("\\s+");
					
					// Across all 6-token lines the largest token 3 is kept, so the queue figure is
					// the busiest device's value, 0 if none.
					if (Double.parseDouble(j[3]) > disk_q){disk_q=Double.parseDouble(j[3]);}
				}				

			}
			Global.statValues.put("DiskQueueLength_DIFF",disk_q);
			
			// get network stats
			cmd = "netstat -v";
			// The second netstat -v read closes the sampling window, and its difference from the
			// reading taken at the start gives rates over the same interval seconds.
			results=conn.executeCommand(cmd).split("\n");
			
			for (int i=0;i<results.length;i++)
			{
				if(results[i].startsWith("Bytes:"))
				{
					double rCur,sCur,rPrev,sPrev;
					rCur = Double.parseDouble(results[i].split("\\s+")[3].trim());
					sCur = Double.parseDouble(results[i].split("\\s+")[1].trim());
					
					rPrev = hshLastVals.get("NetRecvKBS_RATES");
					sPrev = hshLastVals.get("NetSendKBS_RATES");
					
					// 1,228,800 more bytes over 160 s is 7680 bytes per second, stored as 7.5 KB
					// per second.
					double rBytes = diff(rCur,rPrev)/interval;
					double sBytes = diff(sCur,sPrev)/interval;
					
					Global.statValues.put("NetRecvKBS_RATES", rBytes/1024);
					Global.statValues.put("NetSendKBS_RATES", sBytes/1024);
					
					hshLastVals.put("NetRecvKBS_RATES", rCur);
					hshLastVals.put("NetSendKBS_RATES", sCur);
					
				}
				if(results[i].startsWith("Transmit Errors:"))
				{
					double rCur,sCur,rPrev,sPrev;
					rCur = Double.parseDouble(results[i].split("\\s+")[5].trim());
					sCur = Double.parseDouble(results[i].split("\\s+")[2].trim());
					
					rPrev = hshLastVals.get("NetRecvErrors_DIFF");
					sPrev = hshLastVals.get("NetSendErrors_DIFF");
					
					// Error counts are published as the raw increase across the window, not per
					// second.
					Global.statValues.put("NetRecvErrors_DIFF", diff(rCur,rPrev));
					Global.statValues.put("NetSendErrors_DIFF", diff(sCur,sPrev));
					
					// update lastValues for deltas
					hshLastVals.put("NetRecvErrors_DIFF", Double.parseDouble(results[i].split("\\s+")[5].trim()));
					hshLastVals.put("NetSendErrors_DIFF", Double.parseDouble(results[i].split("\\s+")[2].trim()));
					
				}
			}
			
			if (Global.loggingEnabled){System.out.println("SampleTime: " + interval + " Time Take: " + (System.currentTimeMillis()-begin) + "ms");}
			
			// Output the interval time
			runTime = new Date();
			runTime.setTime(System.currentTimeMillis());
			System.out.println("OS Agg Interval: " + runTime.toString());
			
			// Cleared only when the whole method succeeds, so a failing first call keeps the
			// verbose logging for the next attempt.
			aixStarted=false;
			
		}
		catch (Exception e)
		{
			System.out.println("Error in collectAIXStats: " + e.toString());
			// Any parse failure drops the rest of this sample. Statistics already published by
			// this call stay in place.
			System.out.println(hshLastVals.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens a fresh SSH session for one command and returns its output split into lines. It
	 * returns null if connecting or running the command fails.
	 */
	public String[] executeCommand(String cmd)
	{
		try
		{
			SSHConnection conn = new SSHConnection(servername,username,password,sshPort);
			String strResult=conn.executeCommand(cmd);
			conn.closeSSHConnection();
			return strResult.split("\n");
		}
		catch (Exception e)
		{
			System.out.println("Error in executeCommand() ");
			System.out.println("Error Details:");
			System.out.println("------------------------------------------------------------------------");
			e.printStackTrace();
			System.out.println("------------------------------------------------------------------------");
		}
		return null;
	}
	
	// Runs the agent script through cscript and writes its standard output to outputFile
	private void runAgentScript(String scriptPath, String outputFile, boolean inventory) throws Exception
	{
		// Builds "cscript //Nologo script server [user] [password] [Inventory]". Empty credentials
		// are left out, and non-empty Windows credentials arrive already quoted by the
		// constructors.
		Vector<String> cmd = new Vector<String>();
		cmd.add("cscript");
		cmd.add("//Nologo");
		cmd.add(scriptPath);
		cmd.add(servername);
		if (!username.equals("")){cmd.add(username);}
		if (!password.equals("")){cmd.add(password);}
		if (inventory){cmd.add("Inventory");}
		// Each argument is passed to ProcessBuilder separately, so the server name and credentials
		// go to the script as single arguments without shell parsing.
		Process p = new ProcessBuilder(cmd).start();
		InputStream in = p.getInputStream();
		// The output file is truncated and rewritten on every call, so it always holds only the
		// latest script run.
		FileOutputStream out = new FileOutputStream(outputFile);
		try
		{
			byte[] buf = new byte[4096];
			int n;
			// Standard output is read to the end before waitFor, so a large script output cannot
			// fill the pipe and stall the child.
			while ((n = in.read(buf)) != -1){out.write(buf, 0, n);}
		}
		finally
		{
			out.close();
			in.close();
		}
		// Waits for cscript to exit before the caller loads the file; the exit status is not
		// checked.
		p.waitFor();
	}
	
	// Returns new minus old, or the new value itself if the counter has been reset
	private Double diff(Double n,Double o)
	{
		// 1000 after 900 gives 100, while 50 after 1000 is treated as a reset and gives 50. A null
		// old value throws when unboxed, which is why every key needs a baseline before its first
		// delta.
		if (o > n){return n;}else{return n-o;}
	}
}
