package kd.bos.eye.api.appha.entity;

/**
 * 异常节点查询参数：某应用在时间范围内的不健康节点
 */
public class ExceptionQueryParam extends TimeRangeAndAppNameParam {
}
