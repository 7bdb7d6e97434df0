CREATE TABLE monitor (
 auto_no INTEGER PRIMARY KEY AUTOINCREMENT,
 date INTEGER,
 display_name TEXT,
 process_cls_name TEXT,
 process_pkg_name TEXT,
 app_type INTEGER,
 cpu REAL,
 memory REAL
);
