/*
 * Turns host names or address strings into a list of storage-controller management paths. Each
 * string is resolved to an InetAddress, each address is queried through a SYMbol API client on
 * port 2463, and each controller it reports becomes a path pairing that address with a descriptor
 * of array identifier and controller reference. Addresses that fail to resolve or connect are
 * reported on standard output and skipped, so the run does not abort. When asked, the list is then
 * cut down to paths whose array world-wide name matches the first path's.
 */
package com.velvelin.eseries;

import devmgr.versioned.symbol.AccessibleController;
import devmgr.versioned.symbol.ControllerDescriptor;
import devmgr.versioned.symbol.ControllerRef;
import devmgr.versioned.symbol.SAIdentifier;
import devmgr.versioned.symbol.SYMbolAPIClientV1;

import java.net.InetAddress;
import java.util.Vector;

public class ManagementPath
{
	//-------------------------------------------------------------------------------
	// Instance Variables
	//-------------------------------------------------------------------------------
	
	private InetAddress           m_IPAddress;
	private ControllerDescriptor  m_ControllerDescriptor;
	
	//-------------------------------------------------------------------------------
	// Constructors
	//-------------------------------------------------------------------------------
	
	public ManagementPath(InetAddress ipAddress, SAIdentifier a_saId, ControllerRef a_serviceController)
	{
		m_IPAddress = ipAddress;
		
		// The descriptor is built once here, and getControllerDescriptor returns this same object,
		// so callers share it rather than getting a copy.
		m_ControllerDescriptor = new ControllerDescriptor();
		m_ControllerDescriptor.setSaId(a_saId);
		m_ControllerDescriptor.setControllerRef(a_serviceController);
	}
	
	//-------------------------------------------------------------------------------
	// Methods
	//-------------------------------------------------------------------------------

	public InetAddress getIPAddress()
	{
		return m_IPAddress;
	}
	
	public ControllerDescriptor getControllerDescriptor()
	{
		return m_ControllerDescriptor;
	}
	
	//-------------------------------------------------------------------------------
	// Class Methods
	//-------------------------------------------------------------------------------

	public static ManagementPath[] discover(InetAddress[] ipAddresses)
	{
		int		i;
		int		j;
		
		ManagementPath[]  		managementPaths  	= null;
		SYMbolAPIClientV1 		clientAPI 			= null;
		Vector 					tempVector 			= new Vector();

		for (i = 0; i < ipAddresses.length; i++)
		{
			try
			{
				InetAddress ip 				= ipAddresses[i];
				clientAPI = null;
				// A fresh client is opened for each address; resetting it to null just above lets
				// the finally block tell whether this constructor succeeded before trying to close
				// it.
				clientAPI 					= new SYMbolAPIClientV1(ip, 2463, true);
				AccessibleController			ctrls[] = clientAPI.discoverControllers().getControllers();

				for (j = 0; j < ctrls.length; j++)
				{
					ControllerRef thisController = ctrls[j].getThisController();
					SAIdentifier saId = ctrls[j].getSaId();
					
					tempVector.addElement(new ManagementPath(ip, saId, thisController));
				}	
			}
			catch (Exception e)
			{
				// A failure for this address is only reported, and the loop moves on to the next
				// address.
				System.out.println("Could not open address "+ ipAddresses[i].getHostName());
			}
			finally
			{  
			    try 
			    { 
			    	if (null != clientAPI) clientAPI.close(); 
			    }
			    catch (Exception ignore) {}
			} // finally

		}

		managementPaths = new ManagementPath[tempVector.size()];
		tempVector.copyInto(managementPaths);
		
		return managementPaths;
	}

	public static ManagementPath[] filterPaths(ManagementPath[] allPaths)
	{
		ManagementPath[] result;

		byte[] worldWideName = null;
		Vector finalV = new Vector();
		for (int i = 0; i < allPaths.length; i++)
		{
			ManagementPath mp = allPaths[i];
			ControllerDescriptor desc = mp.getControllerDescriptor();
			// The first path's world-wide name is the reference: for paths from arrays A, B, A,
			// the first and third are kept; an empty input yields an empty array.
			if (i == 0) worldWideName = desc.getSaId().getWorldWideName();
			if (Utility.rawCompare(worldWideName, desc.getSaId().getWorldWideName()))
			finalV.addElement(allPaths[i]);
		}

		result = new ManagementPath[finalV.size()];
		finalV.copyInto(result);
		return result;
	}

	public static ManagementPath[] parseAddresses(String[] ips, boolean fromSymbol)
	{
		InetAddress[] addresses;

		Vector addrx = new Vector();
		for (int i = 0; i < ips.length; i++)
		{
			try
			{
				addrx.addElement(InetAddress.getByName(ips[i]));
			}
			catch (Exception e)
			{
				System.out.println("Can't process " + ips[i] + ": " + e.toString());
			}
		}
		addresses = new InetAddress[addrx.size()];
		addrx.copyInto(addresses);

		ManagementPath[] paths = discover(addresses);
		// Filtering applies only when fromSymbol is true; otherwise paths from every reachable
		// array are returned.
		if (fromSymbol) paths = filterPaths(paths);
		return paths;
	}
	
}
