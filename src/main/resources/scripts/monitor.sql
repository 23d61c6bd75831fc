create table if not exists t_monitor_user (fid varchar(36) primary key, fusername varchar(100), fuserpassword varchar(500), fuserrole varchar(50), fusersource varchar(100), fuserdescription varchar(500), fexpiredate varchar(20));

create table if not exists t_monitor_role (frolename varchar(50) primary key);

insert into t_monitor_role values ('admin'), ('user') on conflict do nothing;

create table if not exists t_monitor_govern_config (fid bigint primary key, fclustername varchar(100), fgovkey varchar(200), fgovvalue varchar(2000), fupdatetime timestamp);

create table if not exists t_monitor_rpc_config (fid bigint primary key, fclustername varchar(100), fappid varchar(100), fapiname varchar(500), ftimeout varchar(50), fupdatetime timestamp);

create table if not exists t_monitor_api_metadata (fid varchar(36), fclustername varchar(100), fappid varchar(100), fapiname varchar(500), ftype varchar(50));

create table if not exists t_monitor_armor_rule (fid varchar(36) primary key, fclustername varchar(100), ftype varchar(50), fkey varchar(500), fvalue text, fupdatetime timestamp);

create table if not exists t_monitor_dashboard (fid varchar(36) primary key, ftitle varchar(200), fbgimg text, fhome boolean, flayout text, fwidgets text, fremark varchar(500), fcreatetime timestamp, fupdatetime timestamp, fstyle text);

create table if not exists t_monitor_widgets (fid varchar(36) primary key, fname varchar(200), ftype varchar(50), fconfig text);

create table if not exists t_monitor_dashboard_relation (fid varchar(36) primary key, fdashboardid varchar(36), fwidgetid varchar(36));

create table if not exists t_monitor_config (fid varchar(36) primary key, fclustername varchar(100), fkey varchar(200), fvalue text, fmodule varchar(50), fenable int, fversion int, fdescription varchar(500), fupdatetime timestamp);

create table if not exists t_monitor_oplog (fid varchar(36) primary key, fusername varchar(100), fip varchar(100), ftype varchar(20), fmodule varchar(200), fdesc text, fcreatetime timestamp);

create table if not exists t_monitor_limiter_scene (fid varchar(36) primary key, fscenecode varchar(200), flimittype varchar(20), frange varchar(20), fsingleuserlimit1 varchar(20), ftimeoutkillsql varchar(20), fconcurrency bigint, flocktimeout bigint, fslowtime bigint, fduplicatewindowtime bigint, fclustername varchar(100));

create table if not exists t_monitor_alarm_config (fid bigint primary key, fname varchar(200), fdes varchar(500), fenableaction varchar(1), fisaddmetrics varchar(1), fmetrics text, factions text, fupdateuser varchar(100), fupdatetime timestamp, fextjson text);

create table if not exists t_monitor_alarm_record (fid varchar(36) primary key, fname varchar(200), fstate varchar(20), flevel varchar(20), fip varchar(100), fcontent text, fcreatetime timestamp)
