#!/usr/bin/env bash
# Starts the backend stand-in: a fresh PostgreSQL database from schema.sql and the server in this
# folder on 127.0.0.1:${STUB_PORT:-54321}; returns once the server answers. Needs the packages of
# the README's install line. Mail goes to stubs/supabase/target/mailbox.txt.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${STUB_PORT:-54321}
mkdir -p target

# PostgreSQL: start the machine's cluster, then make the stand-in's role and a new database.
read -r PGVER PGCLUSTER PGPORT _ < <(pg_lsclusters -h | head -1)
pg_ctlcluster "$PGVER" "$PGCLUSTER" start 2>/dev/null || true
as_postgres() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -q -p "$PGPORT" "$@"; }
as_postgres -c "select 1" >/dev/null
as_postgres -tc "select 1 from pg_roles where rolname = 'stub'" | grep -q 1 ||
    as_postgres -c "create role stub login password 'stub'"
as_postgres -c "drop database if exists supabase_stub with (force)" -c "create database supabase_stub owner stub"
PGPASSWORD=stub psql -v ON_ERROR_STOP=1 -q -h localhost -p "$PGPORT" -U stub -d supabase_stub -f schema.sql

# The server: stop the one this script started before (by its saved process id), build, start, wait.
if [ -f target/server.pid ]; then
    kill "$(cat target/server.pid)" 2>/dev/null && sleep 1 || true
    rm -f target/server.pid
fi
mvn -B -q compile
: > target/mailbox.txt
STUB_PORT=$PORT STUB_MAILBOX="$PWD/target/mailbox.txt" \
STUB_DB_URL="jdbc:postgresql://localhost:$PGPORT/supabase_stub?user=stub&password=stub" \
    nohup java -cp "target/classes:$(cat target/classpath.txt)" stub.MainKt > target/server.log 2>&1 &
echo $! > target/server.pid
for _ in $(seq 1 60); do
    if curl -s -o /dev/null "http://localhost:$PORT/auth/v1/user"; then echo "backend stand-in on port $PORT"; exit 0; fi
    sleep 1
done
cat target/server.log
echo "backend stand-in did not start" >&2
exit 1
