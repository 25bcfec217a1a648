#!/usr/bin/env bash
# Starts the stand-ins for the log platform's outside servers on 127.0.0.1, each only when it is not
# already up, and waits until each answers: Redis (6379), MariaDB with database logplatform (3306),
# an Elasticsearch 7.10.2 node (9200), the log platform aggregation stand-in (8090) and s3proxy as
# the OSS store with bucket logplatform (9000). Installs redis-server and mariadb-server when missing.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
target="$here/servers/target"

up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_for() {
    for _ in $(seq 1 120); do up "$1" && return 0; sleep 1; done
    echo "port $1 did not answer" >&2; return 1
}

if ! command -v redis-server >/dev/null || ! command -v mariadbd >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq redis-server mariadb-server
fi
if ! up 6379; then
    redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save '' --appendonly no
fi
if ! up 3306; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    (mysqld_safe --bind-address=127.0.0.1 --port=3306 > /dev/null 2>&1 &)
fi
wait_for 6379
wait_for 3306
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS logplatform;
CREATE USER IF NOT EXISTS 'logplatform'@'%' IDENTIFIED BY 'logplatform';
CREATE USER IF NOT EXISTS 'logplatform'@'localhost' IDENTIFIED BY 'logplatform';
GRANT ALL ON logplatform.* TO 'logplatform'@'%';
GRANT ALL ON logplatform.* TO 'logplatform'@'localhost';
SQL

if ! up 9200 || ! up 8090 || ! up 9000; then
    mvn -q -B -f "$here/servers/pom.xml" package
fi
if ! up 9200; then
    (java -Xms512m -Xmx1g -Des.distribution.flavor=default \
        -cp "$target/classes:$(cat "$target/classpath.txt")" stubs.servers.StandinServers "$target/es-data" \
        > "$target/es.log" 2>&1 &)
fi
if ! up 9000; then
    (java -jar "$target/s3proxy.jar" --properties "$here/s3proxy.conf" > "$target/s3proxy.log" 2>&1 &)
fi
wait_for 9000
for _ in $(seq 1 30); do curl -sf -X PUT http://127.0.0.1:9000/logplatform >/dev/null && break; curl -sf http://127.0.0.1:9000/logplatform >/dev/null && break; sleep 1; done
wait_for 9200
wait_for 8090
for _ in $(seq 1 60); do
    curl -sf 'http://127.0.0.1:9200/_cluster/health?wait_for_status=yellow&timeout=1s' >/dev/null && break; sleep 1
done
echo "stand-in servers up"
