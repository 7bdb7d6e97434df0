CREATE TABLE user (
 user_id TEXT PRIMARY KEY,
 user_name TEXT,
 gender INTEGER,
 age INTEGER,
 memo TEXT,
 watch_user_id TEXT,
 status INTEGER,
 model TEXT,
 locale_lang TEXT,
 locale_country TEXT,
 model_nickname TEXT,
 profile_image_path TEXT
);
