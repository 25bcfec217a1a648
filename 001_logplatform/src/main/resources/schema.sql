CREATE TABLE IF NOT EXISTS es_archive_file (
    trace_id VARCHAR(64) NOT NULL PRIMARY KEY,
    status INT,
    create_time DATETIME(3),
    create_description TEXT,
    over_time DATETIME(3),
    over_description TEXT
);
