/*
 * Lists deployment environments, each with a base API host and a short tag returned for event
 * URLs. API URLs get a version segment shared by all constants.
 */
package com.drarino.appkit.enums;

public enum EmKitEnvironment
{
	Production("https://cxp.example", "PROD"),
	Tech("https://tech-cxp.example", "TECH"), 
	Sand("https://sand-cxp.example", "SAND"),
	Dev("https://dev-cxp.example", "DEV"), 
	ReleaseCandidate("https://rc-cxp.example", "RC"),
	QA("https://qa-cxp.example", "QA");
	
	private static String _apiVersion = "v2";
	
	private String _apiUrl = null;
	private String _eventUrlParameter = null;
	
	EmKitEnvironment(String apiUrl, String eventUrlParameter)
	{
		_apiUrl = apiUrl;
		_eventUrlParameter = eventUrlParameter;
	}
	
	public String getApiUrl()
	{
		// For example, Production yields its base URL followed by "/v2/".
		return _apiUrl + "/" + _apiVersion + "/";
	}
	
	public String getEventUrlParameter()
	{
		return _eventUrlParameter;
	}
}
