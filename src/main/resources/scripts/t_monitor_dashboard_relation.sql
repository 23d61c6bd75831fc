insert into t_monitor_dashboard_relation (fid, fdashboardid, fwidgetid) values ('3001', '1001', '2001')

insert into t_monitor_dashboard_relation (fid, fdashboardid, fwidgetid) values ('3002', '1001', '2002')

insert into t_monitor_dashboard_relation (fid, fdashboardid, fwidgetid) values ('3003', '1101', '2003')
