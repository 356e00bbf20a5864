/*
 * Holds one site's record as twelve public, mutable fields filled straight from the constructor
 * arguments. LocationActivity changes status in place to "COMPLETED" after marking a site done.
 */
package com.cynedex.solar.planetsolarproject;

/**
 * Object containing details of a location.
 *
 */
class LocationDetails {

    public Integer location_id;
    public Integer group_id;
    public String circle;
    public String region;
    public String division;
    public String sub_division;
    public String ho;
    public String bo;
    public String pin_code;
    public String bpm_name;
    public String bpm_number;
    public String status;

    /**
     * Parameters follow the same order as the values MainActivity passes to syncLocationData.
     * Nothing is checked, so null or swapped values are stored as given.
     */
    LocationDetails(Integer location_id, Integer group_id, String circle, String region, String division,
                    String sub_division, String ho, String bo, String pin_code, String bpm_name, String bpm_number,
                    String status){
        this.location_id = location_id;
        this.group_id = group_id;
        this.circle = circle;
        this.region = region;
        this.division = division;
        this.sub_division = sub_division;
        this.ho = ho;
        this.bo = bo;
        this.pin_code = pin_code;
        this.bpm_name = bpm_name;
        this.bpm_number = bpm_number;
        this.status = status;
    }

}
