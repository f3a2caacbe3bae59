#!/bin/sh
# Installs MariaDB from Debian's packages when it is missing, starts it, creates the server's
# database and account and the test database, and loads the system tables.
# The names and password can be changed with TELLEVIA_DB, TELLEVIA_TEST_DB, TELLEVIA_USER and
# TELLEVIA_PASSWORD.
set -e
cd "$(dirname "$0")"
DB=${TELLEVIA_DB:-tellevia}
TEST_DB=${TELLEVIA_TEST_DB:-tellevia_test}
DB_USER=${TELLEVIA_USER:-tellevia}
DB_PASSWORD=${TELLEVIA_PASSWORD:-tellevia}
SUDO=""
[ "$(id -u)" = 0 ] || SUDO=sudo

if ! command -v mariadbd >/dev/null 2>&1 && [ ! -x /usr/sbin/mariadbd ]; then
  $SUDO apt-get update -q
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q mariadb-server mariadb-client
fi
if ! $SUDO mariadb-admin ping >/dev/null 2>&1; then
  $SUDO service mariadb start
fi
for i in $(seq 1 30); do
  $SUDO mariadb-admin ping >/dev/null 2>&1 && break
  sleep 1
done

$SUDO mariadb -uroot <<SQL
CREATE DATABASE IF NOT EXISTS \`$DB\`;
CREATE DATABASE IF NOT EXISTS \`$TEST_DB\`;
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASSWORD';
GRANT ALL PRIVILEGES ON \`$DB\`.* TO '$DB_USER'@'localhost', '$DB_USER'@'127.0.0.1';
GRANT ALL PRIVILEGES ON \`$TEST_DB\`.* TO '$DB_USER'@'localhost', '$DB_USER'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
$SUDO mariadb -uroot "$DB" < src/main/resources/sql/system_tables.sql
echo "MariaDB ready: database $DB (tests: $TEST_DB), account $DB_USER"
