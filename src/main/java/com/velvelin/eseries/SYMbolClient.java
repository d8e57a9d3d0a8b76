package com.velvelin.eseries;

import devmgr.versioned.symbol.SYMbolAPIClientV1;

/**
 * The collector's connection to an array: connect() opens a SYMbol client on the first management path whose
 * address answers (port 2463, as ManagementPath does) and keeps it open, so later calls reuse it until close().
 */
class SYMbolClient {

	private ManagementPath[] paths;
	private SYMbolAPIClientV1 client = null;

	public SYMbolClient(ManagementPath[] paths) {
		this.paths = paths;
	}

	public boolean connect() {
		for (int i = 0; client == null && i < paths.length; i++) {
			try {
				client = new SYMbolAPIClientV1(paths[i].getIPAddress(), 2463, true);
			} catch (Exception e) {
				System.out.println("Could not open address " + paths[i].getIPAddress().getHostName());
			}
		}
		return client != null;
	}

	public void close() {
		try {
			if (client != null) client.close();
		} catch (Exception ignore) {}
		client = null;
	}

	public SYMbolAPIClientV1 getRawClient() {
		return client;
	}
}
