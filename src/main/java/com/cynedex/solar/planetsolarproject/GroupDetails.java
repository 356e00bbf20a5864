/*
 * Holds one groups table row, built by Database.getGroupData and displayed by GroupAdapter.
 */
package com.cynedex.solar.planetsolarproject;

class GroupDetails {
    public Integer group_id;
    public String group_name;
    public String status;

    GroupDetails(Integer group_id, String group_name, String status) {
        this.group_id = group_id;
        this.group_name = group_name;
        this.status = status;
    }
}
