package com.velvelin.eseries;

import devmgr.versioned.symbol.ControllerRef;
import devmgr.versioned.symbol.SYMbolRef;

class PerformanceData
{
	// Calculated performance statistics
	long	totalIOs 			= 0;
	double	readPercentage		= 0.0;
	double	cacheHitPercentage	= 0.0;
	double	currentKBperSecond	= 0.0;
	double	maximumKBperSecond	= 0.0;
	double	currentIOsPerSecond	= 0.0;
	double	maximumIOsPerSecond	= 0.0;
	double	read_ops			= 0.0;
	
	// Information needed to calculate the statistics
	long	totalIOinKB 		= 0;
	long	totalBytesRequested = 0;
	long	totalReadRequests	= 0;
	long	totalCacheHits		= 0;
	
	// Identification of the object and controller
	SYMbolRef	 		symbolRef 	 			= null;
	ControllerRef 		controllerRef	 		= null;
}
