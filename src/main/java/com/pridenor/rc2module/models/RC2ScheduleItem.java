/*
 * A Serializable base class holds the fields shared by scheduled items, with getters and
 * identity-based equality. equals checks the type first, then casts to RC2Session or RC2Interview
 * to compare the subclass id together with the occurrence id. ScheduleType carries a display label
 * read from module string resources.
 */
package com.pridenor.rc2module.models;

import com.pridenor.rc2module.R;
import com.pridenor.rc2module.RC2Module;

import java.io.Serializable;

public class RC2ScheduleItem implements Serializable {
    protected String name;
    protected ScheduleType type;
    protected String location;
    protected String startTime;
    protected String endTime;
    protected String date;
    protected Integer filledSlots;
    protected Integer totalSlots;
    protected String scheduledWith;
    protected Integer occurenceId;
    protected String timeZone;
    protected Integer signedInCount;
    protected Integer offset;
    protected Integer sorting;
    private Boolean isDateOnly = false;

    public String getName(){
        return name;
    }

    public ScheduleType getType(){
        return type;
    }

    public String getLocation(){
        return location;
    }

    public String getStartTime(){
        return startTime;
    }

    public String getEndTime(){
        return endTime;
    }

    /**
     * A null date is replaced by an empty string and stored, so callers never get null.
     */
    public String getDate(){
        if(date == null){
            date = "";
        }

        return date;
    }

    @Override
    public String toString(){
        return getName();
    }

    public Integer getOccurenceId() {
        return occurenceId;
    }

    @Override
    public boolean equals(Object other){
        boolean result = false;
        if (other instanceof RC2ScheduleItem){
            RC2ScheduleItem otherEvent = (RC2ScheduleItem) other;
            if(this.getType().equals(otherEvent.getType())){
                if(this.getType().equals(ScheduleType.SESSION)){
                    RC2Session thisSession = (RC2Session)this;
                    RC2Session thatSession = (RC2Session)otherEvent;
                    result = thisSession.getSessionId() == thatSession.getSessionId() && thisSession.getOccurenceId().equals(thatSession.getOccurenceId());
                }
                else{
                    RC2Interview thisInterview = (RC2Interview)this;
                    RC2Interview thatInterview = (RC2Interview) otherEvent;
                    result = thisInterview.getInterviewId() == thatInterview.getInterviewId() && thisInterview.getOccurenceId().equals(thatInterview.getOccurenceId());
                }
            }
        }

        return result;
    }

    /**
     * Each label is fetched from RC2Module's context when the enum is first loaded. That context
     * must therefore exist before any ScheduleType is touched, and the label keeps the language
     * active at that moment.
     */
    public enum ScheduleType {
        SESSION(RC2Module.getContext().getString(R.string.session)),
        SCHEDULE(RC2Module.getContext().getString(R.string.schedule))
        ;

        private String readable;

        private ScheduleType(String normalName){
            readable = normalName;
        }

        @Override
        public String toString(){
            return readable;
        }
    }
}
