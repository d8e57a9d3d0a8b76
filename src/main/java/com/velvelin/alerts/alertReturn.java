package com.velvelin.alerts;

/**
* Simple object to hold return parameters for a pass/fail
* alerts check.
* 
*/
class alertReturn
{
	public Boolean breach = false;
	public String returnValue = "";

}
