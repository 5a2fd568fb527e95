// Stand-in for the BlackBerry device API (net.rim.device.api.system.SystemListener): a device
// interface the program implements; only the methods AppEngine defines.
package net.rim.device.api.system;

public interface SystemListener
{
	void batteryGood();

	void batteryLow();

	void batteryStatusChange(int status);

	void powerOff();

	void powerUp();
}
