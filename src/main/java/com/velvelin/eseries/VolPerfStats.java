/*
 * Holds one volume's per-interval rates as doubles and, as longs, the summed raw counters of the
 * previous reading, plus the volume reference the collector stores on it; resetCounters zeroes
 * only the long totals so they can be summed again.
 */
package com.velvelin.eseries;

import devmgr.versioned.symbol.ControllerRef;
import devmgr.versioned.symbol.SYMbolRef;

import java.lang.reflect.Field;

class VolPerfStats {

        // ** Current interval **
        double readOps = 0.0d;
		double writeOps = 0.0d;
		double readKBS = 0.0d;
		double writeKBS = 0.0d;
		double readLatency = 0.0d;
		double writeLatency = 0.0d;
		double flashCacheHits = 0.0d;
		double flashCacheKBS = 0.0d;
		double flashCacheLatency = 0.0d;

		// ** Cumulative **
		long totalReadOps = 0;
		long totalReadKBS = 0;
		long totalReadLatency = 0;
		long totalFlashCacheHits = 0;
		long totalFlashCacheKBS = 0;
		long totalFlashCacheLatency = 0;
		long totalWriteOps = 0;
		long totalWriteKBS = 0;
		long totalWriteLatency = 0;
		
		// Used for caching the volume SymbolRef
		SYMbolRef symbolRef = null;
		
		// Used for caching the Volume's current owning controller
		ControllerRef controllerRef = null;
		
		/**
		 * Zeroes every field whose name starts with "total" by reflection; all of them are longs,
		 * so setLong fits, and the rates and cached references are kept.
		 */
		public void resetCounters() {
			try {
				Field[] fieldlist = this.getClass().getDeclaredFields();			
			    for (Field field : fieldlist) {
					if (field.getName().startsWith("total"))  {
						field.setLong(this, 0);
					}
			    }	
			} catch (IllegalAccessException e) {
				System.out.println("Error in resetCounters()");
			}
		}			
		
}
