#!/usr/bin/env bash
# Stand-in for the Oracle database server: starts Debian's MariaDB (mariadbd) on 127.0.0.1:3306
# with lower_case_table_names=1, its data under .mariadb/ in the checkout (git ignores it). On a
# new data directory it creates the account that stubs/oracle/jdbc/driver/OracleDriver logs in
# with (topk/topk), loads src/main/resources/schema.sql and the ontology stand-in's tables
# (stubs/org/mpisb/dbs/ontoserver/onto3.sql). Running it again while the server runs does nothing.
set -e
top=$(cd "$(dirname "$0")/.." && pwd)
data="$top/.mariadb"
sock="$data/mariadb.sock"
port=${TOPK_DB_PORT:-3306}

if mariadb-admin --socket="$sock" ping >/dev/null 2>&1; then
  exit 0
fi

new=0
if [ ! -d "$data/mysql" ]; then
  mkdir -p "$data"
  mariadb-install-db --datadir="$data" --user="$(whoami)" --lower-case-table-names=1 \
    --auth-root-authentication-method=socket --skip-test-db >/dev/null
  new=1
fi

mariadbd --no-defaults --datadir="$data" --socket="$sock" --port="$port" --bind-address=127.0.0.1 \
  --lower-case-table-names=1 --user="$(whoami)" --pid-file="$data/mariadb.pid" \
  --log-error="$data/error.log" --innodb-buffer-pool-size=64M --character-set-server=utf8mb4 --collation-server=utf8mb4_bin >/dev/null 2>&1 &

for i in $(seq 1 60); do
  mariadb-admin --socket="$sock" ping >/dev/null 2>&1 && break
  sleep 1
done
mariadb-admin --socket="$sock" ping >/dev/null

if [ "$new" = 1 ]; then
  mariadb --socket="$sock" -e "CREATE USER 'topk'@'127.0.0.1' IDENTIFIED BY 'topk'; GRANT ALL ON *.* TO 'topk'@'127.0.0.1'; CREATE USER 'topk'@'localhost' IDENTIFIED BY 'topk'; GRANT ALL ON *.* TO 'topk'@'localhost';"
  mariadb --socket="$sock" < "$top/src/main/resources/schema.sql"
  if [ -f "$top/stubs/org/mpisb/dbs/ontoserver/onto3.sql" ]; then
    mariadb --socket="$sock" < "$top/stubs/org/mpisb/dbs/ontoserver/onto3.sql"
  fi
fi
