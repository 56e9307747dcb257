#!/usr/bin/env bash
# Stops what server/start.sh started: the Parse Server (pid in <data>/parse.pid) and the
# PostgreSQL cluster of <data>/pg. Data is kept. Environment: DALVIVEX_DATA, PGBIN.
set -uo pipefail

SERVER_DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
DATA="${DALVIVEX_DATA:-$SERVER_DIR/.data}"
[ -d "$DATA" ] || { echo "[stop.sh] nothing to stop ($DATA does not exist)"; exit 0; }
DATA="$(cd "$DATA" && pwd)"

PIDFILE="$DATA/parse.pid"
if [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
  PID="$(cat "$PIDFILE")"
  kill "$PID"
  for _ in $(seq 1 100); do kill -0 "$PID" 2>/dev/null || break; sleep 0.1; done
  kill -0 "$PID" 2>/dev/null && kill -9 "$PID"
  echo "[stop.sh] Parse Server (pid $PID) stopped"
fi
rm -f "$PIDFILE"

PGBIN="${PGBIN:-$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1)}"
AS_PG=()
PGDIR="$DATA/pg"
if [ "$(id -u)" = 0 ]; then
  AS_PG=(runuser -u postgres --)
  "${AS_PG[@]}" test -x "$DATA" || PGDIR="/var/tmp/dalvivex-pg-$(echo -n "$DATA" | md5sum | cut -c1-12)"
fi
if [ -x "$PGBIN/pg_ctl" ] && [ -f "$PGDIR/PG_VERSION" ] && "${AS_PG[@]}" "$PGBIN/pg_ctl" -D "$PGDIR" status >/dev/null 2>&1; then
  "${AS_PG[@]}" "$PGBIN/pg_ctl" -D "$PGDIR" -m fast -w stop >/dev/null && echo "[stop.sh] PostgreSQL stopped"
fi
