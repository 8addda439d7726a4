/*
 * Pairs a city name with an int count; the name is null and the count 0 until their setters run,
 * and neither is checked.
 */
package com.evtevia.jysoft.powermonitor.bean;

public class StatisticsCountBean {

    private String cityName;
    private int statisticsCount;

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public int getStatisticsCount() {
        return statisticsCount;
    }

    public void setStatisticsCount(int statisticsCount) {
        this.statisticsCount = statisticsCount;
    }
}
