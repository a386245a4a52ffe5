package com.hpplay.sdk.source.bean;

import org.json.JSONObject;

/**
 * Who starts a conference mirror (job number and department, options 65544/65545) and the
 * mirror's uri; sent to the receiver as pass-through kind 7.
 */
public class StaffBean {
    public String mirrorUri;
    private String jobNumber;
    private String department;

    public void setJobNumber(String jobNumber) {
        this.jobNumber = jobNumber;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public JSONObject encode() {
        JSONObject object = new JSONObject();
        try {
            object.put("mirrorUri", mirrorUri);
            object.put("jobNumber", jobNumber);
            object.put("department", department);
        } catch (Exception e) {
            return object;
        }
        return object;
    }
}
