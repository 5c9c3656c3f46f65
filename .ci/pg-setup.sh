#!/bin/bash
# PostgreSQL with PostGIS for the tile-update service (it stands in for the SQL Server / Oracle
# that DB_INFO names): a cluster "tiles" on port 1433, the role sa with testTimer's password, the
# database cszls0506 that testTimer uses and the test database tiletest, both with PostGIS.
# Idempotent: run it as root as often as you like.
set -e
if [ ! -d /usr/share/postgresql/15/extension ] || ! ls /usr/share/postgresql/15/extension/postgis.control >/dev/null 2>&1; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql postgresql-15-postgis-3
fi
pg_lsclusters -h 15 tiles 2>/dev/null | grep -q . || pg_createcluster 15 tiles -p 1433
pg_lsclusters -h 15 tiles | grep -q online || pg_ctlcluster 15 tiles start
psql_tiles() { PGOPTIONS="-c client_min_messages=warning" runuser -u postgres -- psql -p 1433 -v ON_ERROR_STOP=1 -qAt "$@"; }
psql_tiles -c "select 1 from pg_roles where rolname='sa'" | grep -q 1 \
	|| psql_tiles -c "create role sa login password '<password>'"
for db in cszls0506 tiletest; do
	psql_tiles -c "select 1 from pg_database where datname='$db'" | grep -q 1 \
		|| psql_tiles -c "create database $db owner sa"
	psql_tiles -d $db -c "create extension if not exists postgis"
done
