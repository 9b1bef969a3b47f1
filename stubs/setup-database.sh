#!/usr/bin/env bash
# Prepares the local PostgreSQL that the runner's DatabaseConfig names (localhost:5432, database
# "localhost", role local/local): creates the role and the database when missing and loads the
# sample workspace's schema. PostgreSQL itself is real; run as root or as postgres.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
as_postgres() { if [ "$(id -un)" = postgres ]; then "$@"; else runuser -u postgres -- "$@"; fi; }

as_postgres psql -v ON_ERROR_STOP=1 -q -d postgres <<'SQL'
SELECT 'CREATE ROLE local LOGIN PASSWORD ''local'''
WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'local') \gexec
SELECT 'CREATE DATABASE localhost OWNER local'
WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = 'localhost') \gexec
SQL
PGPASSWORD=local psql -v ON_ERROR_STOP=1 -q -h localhost -U local -d localhost -f "$here/workspace/schema.sql"
