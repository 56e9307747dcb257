#!/usr/bin/env bash
# Starts the dalvivex local backend and leaves it running:
#   1. a PostgreSQL cluster of its own in $DALVIVEX_DATA/pg (default server/.data/pg), on 127.0.0.1
#      and a free port (54329 or the next free one, remembered in <data>/pg.port), database "dalvivex";
#   2. Parse Server (server/index.js) in the background on http://localhost:1337/parse
#      (log <data>/parse.log, pid <data>/parse.pid); a Parse Server already started by this script
#      is stopped and started again, so code changes (cloud/main.js) are picked up;
#   3. the seed (server/seed.js, idempotent).
# Safe to run again. Works as root (PostgreSQL then runs as the "postgres" system user).
# Environment: DALVIVEX_DATA, PORT (1337), DALVIVEX_PG_PORT (first port to try), PGBIN, DATABASE_URI
# (when set, no local PostgreSQL is started and that database is used).
set -euo pipefail

SERVER_DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
DATA="${DALVIVEX_DATA:-$SERVER_DIR/.data}"
mkdir -p "$DATA"
DATA="$(cd "$DATA" && pwd)"
export DALVIVEX_DATA="$DATA"
export PORT="${PORT:-1337}"

log() { echo "[start.sh] $*"; }
port_busy() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

# ---------------------------------------------------------------- node modules
if [ ! -d "$SERVER_DIR/node_modules/parse-server" ]; then
  log "installing node modules (npm ci)"
  (cd "$SERVER_DIR" && npm ci --no-audit --no-fund)
fi

# ---------------------------------------------------------------- PostgreSQL
if [ -z "${DATABASE_URI:-}" ]; then
  PGBIN="${PGBIN:-$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1)}"
  [ -x "$PGBIN/initdb" ] || { echo "PostgreSQL binaries not found (apt-get install postgresql, or set PGBIN)" >&2; exit 1; }

  AS_PG=()
  PGDIR="$DATA/pg"
  if [ "$(id -u)" = 0 ]; then
    # PostgreSQL refuses to run as root: run it as the postgres system user.
    AS_PG=(runuser -u postgres --)
    if ! "${AS_PG[@]}" test -x "$DATA"; then
      # postgres cannot reach the data folder (e.g. it is under /root): keep the cluster elsewhere.
      PGDIR="/var/tmp/dalvivex-pg-$(echo -n "$DATA" | md5sum | cut -c1-12)"
      log "postgres cannot enter $DATA; using $PGDIR for the cluster"
    fi
    mkdir -p "$PGDIR"
    chown postgres: "$PGDIR"
    chmod 700 "$PGDIR"
  else
    mkdir -p "$PGDIR"
    chmod 700 "$PGDIR"
  fi

  if [ ! -f "$PGDIR/PG_VERSION" ]; then
    log "initialising PostgreSQL cluster in $PGDIR"
    "${AS_PG[@]}" "$PGBIN/initdb" -D "$PGDIR" -U postgres --auth=trust -E UTF8 --no-locale >/dev/null
    cat >> "$PGDIR/postgresql.conf" <<CONF
# dalvivex local backend
listen_addresses = '127.0.0.1'
unix_socket_directories = ''
CONF
  fi

  if "${AS_PG[@]}" "$PGBIN/pg_ctl" -D "$PGDIR" status >/dev/null 2>&1; then
    PGPORT="$(sed -n 4p "$PGDIR/postmaster.pid")"
    log "PostgreSQL already running on port $PGPORT"
  else
    PGPORT="$(cat "$DATA/pg.port" 2>/dev/null || echo "${DALVIVEX_PG_PORT:-54329}")"
    while port_busy "$PGPORT"; do PGPORT=$((PGPORT + 1)); done
    log "starting PostgreSQL on 127.0.0.1:$PGPORT"
    "${AS_PG[@]}" "$PGBIN/pg_ctl" -D "$PGDIR" -l "$PGDIR/postgres.log" -o "-p $PGPORT" -w -t 60 start >/dev/null
  fi
  echo "$PGPORT" > "$DATA/pg.port"

  if [ -z "$("$PGBIN/psql" -h 127.0.0.1 -p "$PGPORT" -U postgres -d postgres -tAc "SELECT 1 FROM pg_database WHERE datname = 'dalvivex'")" ]; then
    log "creating database dalvivex"
    "$PGBIN/createdb" -h 127.0.0.1 -p "$PGPORT" -U postgres dalvivex
  fi
  export DALVIVEX_PG_PORT="$PGPORT"
fi

# ---------------------------------------------------------------- Parse Server
PIDFILE="$DATA/parse.pid"
if [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
  OLD="$(cat "$PIDFILE")"
  log "stopping the running Parse Server (pid $OLD) to restart it"
  kill "$OLD"
  for _ in $(seq 1 100); do kill -0 "$OLD" 2>/dev/null || break; sleep 0.1; done
  kill -0 "$OLD" 2>/dev/null && kill -9 "$OLD"
fi
rm -f "$PIDFILE"
for _ in $(seq 1 50); do port_busy "$PORT" || break; sleep 0.1; done
if port_busy "$PORT"; then
  echo "port $PORT is in use by another program; stop it or set PORT" >&2
  exit 1
fi

log "starting Parse Server (log $DATA/parse.log)"
cd "$SERVER_DIR"
nohup setsid node index.js >> "$DATA/parse.log" 2>&1 < /dev/null &
echo $! > "$PIDFILE"

HEALTH="http://localhost:$PORT/parse/health"
for i in $(seq 1 120); do
  if node -e "fetch(process.argv[1]).then(r => r.json()).then(j => process.exit(j.status === 'ok' ? 0 : 1), () => process.exit(1))" "$HEALTH"; then
    break
  fi
  if ! kill -0 "$(cat "$PIDFILE")" 2>/dev/null || [ "$i" = 120 ]; then
    echo "Parse Server did not come up; last lines of $DATA/parse.log:" >&2
    tail -n 30 "$DATA/parse.log" >&2
    exit 1
  fi
  sleep 0.5
done
log "Parse Server is up: $HEALTH -> ok (pid $(cat "$PIDFILE"))"

# ---------------------------------------------------------------- seed
node "$SERVER_DIR/seed.js"

log "backend ready at http://localhost:$PORT/parse"
log "mails are recorded in  $DATA/mail.jsonl"
log "pushes are recorded in $DATA/push.jsonl"
log "stop it with: bash $SERVER_DIR/stop.sh"
