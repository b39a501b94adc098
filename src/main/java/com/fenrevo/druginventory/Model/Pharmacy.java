/*
 * Holds a pharmacy premises registration and its pharmacist as public fields only, with no
 * methods. The location is kept as latitude and longitude strings plus a float accuracy, and
 * lookups such as state, zone and university are int ids.
 */
package com.fenrevo.druginventory.Model;

public class Pharmacy {

	public String premiseName;
	public String premiseAddress;
	public String premiseImage;
	public String premiseLicenceNumber;
	public String pharmacistName;
	public String pharmacistEmail;
	public String pharmacistPhone;
	public String existingLicenseNo;
	public String existingLicenseDate;
	public String currentLicenseNo;
	public String currentLicenseDate;
	public String yearOfGraduation;
	public String otherInstitution;
	public String pharmacistLicenceNo;
	public String pin;
	public String phoneNumber;
	public String deviceInfo;
	public String latitude;
	public String longitude;
	
	public int premiseTypeId;
	public int  stateId;
	public int  zoneId;
	public int  localGovtId;
	public int universityId;
	public int pharmacistId;
	
	public boolean isCurrentLicense;
	public float GPSAccuracy;
}
