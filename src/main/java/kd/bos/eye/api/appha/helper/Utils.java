/*
 * Shared helpers for the appha handlers: one ObjectMapper reused across calls and the resolution
 * of a query's time range.
 */
package kd.bos.eye.api.appha.helper;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.eye.api.appha.entity.TimeRangeAndAppNameParam;
import kd.bos.util.StringUtils;

public class Utils {
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private static final long DEFAULT_RANGE_MILLIS = 60 * 60 * 1000L;

    /**
     * 查询时间范围：未传结束时间取当前时间，未传开始时间取结束时间前一小时
     */
    public static Date[] getQueryDateTimeRange(TimeRangeAndAppNameParam param) throws ParseException {
        // A new formatter per call, because SimpleDateFormat keeps mutable state and is not safe
        // to share between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // With a null param both ends default, giving the hour up to now. If only the end is
        // given, start is end minus 3,600,000 ms. Text not matching the pattern throws
        // ParseException.
        Date end = param == null || StringUtils.isEmpty(param.getEndTime()) ? new Date() : format.parse(param.getEndTime());
        Date start = param == null || StringUtils.isEmpty(param.getStartTime())
                ? new Date(end.getTime() - DEFAULT_RANGE_MILLIS) : format.parse(param.getStartTime());
        return new Date[]{start, end};
    }
}
