insert into t_monitor_widgets (fid, fname, ftype, fconfig) values ('2001', 'API calls', 'line', '{"metric":"kd.metrics.api.totalRequest"}')

insert into t_monitor_widgets (fid, fname, ftype, fconfig) values ('2002', 'Average response time', 'line', '{"metric":"kd.metrics.api.avgRt"}')

insert into t_monitor_widgets (fid, fname, ftype, fconfig) values ('2003', 'Node health', 'table', '{"source":"appha"}')
