#!/usr/bin/env bash
# Installs PostgreSQL and MariaDB from Debian's packages when missing, starts both, and creates
# user tordetro (password tordetro) and database tordetro_test on each. Safe to run again.
set -e
[ "$(id -u)" -eq 0 ] || exec sudo bash "$0" "$@"
cd /

missing=""
command -v pg_ctlcluster >/dev/null || missing="$missing postgresql"
command -v mysqld_safe >/dev/null || missing="$missing mariadb-server"
if [ -n "$missing" ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y $missing
fi

wait_for() {
    for _ in $(seq 60); do
        "$@" >/dev/null 2>&1 && return 0
        sleep 1
    done
    echo "setup-db: no answer from: $*" >&2
    return 1
}

# PostgreSQL: the first cluster, listening on 127.0.0.1:5432 with password auth (Debian's default).
read -r pg_version pg_cluster _ < <(pg_lsclusters -h | head -n 1)
pg_isready -q -h 127.0.0.1 -p 5432 || pg_ctlcluster "$pg_version" "$pg_cluster" start
wait_for pg_isready -q -h 127.0.0.1 -p 5432
runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 <<'SQL'
SELECT 'CREATE ROLE tordetro LOGIN' WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'tordetro')\gexec
ALTER ROLE tordetro PASSWORD 'tordetro';
SELECT 'CREATE DATABASE tordetro_test OWNER tordetro' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'tordetro_test')\gexec
SQL

# MariaDB: Debian's config listens on 127.0.0.1:3306.
if ! mariadb-admin ping >/dev/null 2>&1; then
    install -d -o mysql -g mysql /run/mysqld
    setsid mysqld_safe >/dev/null 2>&1 < /dev/null &
fi
wait_for mariadb-admin ping
mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS tordetro_test;
CREATE USER IF NOT EXISTS 'tordetro'@'localhost' IDENTIFIED BY 'tordetro';
CREATE USER IF NOT EXISTS 'tordetro'@'127.0.0.1' IDENTIFIED BY 'tordetro';
GRANT ALL PRIVILEGES ON tordetro_test.* TO 'tordetro'@'localhost', 'tordetro'@'127.0.0.1';
SQL
echo "setup-db: PostgreSQL and MariaDB ready"
