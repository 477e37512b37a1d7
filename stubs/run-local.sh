#!/usr/bin/env bash
# Runs the gateway on this machine against the stand-ins of stubs/: starts the python service
# stand-in (port 8000) and the cloud control plane stand-in (HTTP 9090, websocket 9091, jobs from
# stubs/data, uploads kept in stubs/store) in the background, then the gateway in the foreground
# with the profile "local". Stand-in logs: stubs/store/logs/. Stopping the gateway (Ctrl-C) stops
# the stand-ins too.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p stubs/store/logs

mvn -q -B test-compile
# The sample scan job's schemas and tables in the local PostgreSQL (.ci/setup-db.sh sets it up).
PGPASSWORD=tordetro psql -q -h 127.0.0.1 -U tordetro -d tordetro_test -f stubs/sql/local-postgres-scan.sql

python3 stubs/python_service.py --port 8000 > stubs/store/logs/python_service.log 2>&1 &
python_pid=$!
mvn -q -B exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.CloudControlPlaneStandIn \
	> stubs/store/logs/cloud_control_plane.log 2>&1 &
cloud_pid=$!
trap 'kill $python_pid $cloud_pid 2>/dev/null || true' EXIT

for port in 8000 9090 9091; do
	for _ in $(seq 1 60); do
		(echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null && continue 2
		sleep 1
	done
	echo "A stand-in did not open port $port; see stubs/store/logs/." >&2
	exit 1
done

mvn -q spring-boot:run -Dspring-boot.run.profiles=local
