#!/usr/bin/env bash
# Stand-in for the (Windows) macro engine's window monitor: rewrites DATA_DIR/window-monitor.txt
# every 400 ms until killed.
#   stubs/window-monitor.sh DATA_DIR [STATE] [TITLE] [RES] [MACRO]
#   STATE: IN_GAME | GUI_OPEN | BACKGROUND | MINIMIZED
dir=${1:?usage: window-monitor.sh DATA_DIR [STATE] [TITLE] [RES] [MACRO]}
state=${2:-IN_GAME}
title=${3:-Minecraft 1.8.8}
res=${4:-1920x1080}
macro=${5:-Gotowe}
cursor=false
[ "$state" = GUI_OPEN ] && cursor=true
mkdir -p "$dir"
tmp="$dir/.window-monitor.$$.tmp"
trap 'rm -f "$tmp"; exit 0' INT TERM
while :; do
  printf 'TS=%s\nCOUNT=1\nSTATE=%s\nACTIVE_TITLE=%s\nACTIVE_RES=%s\nACTIVE_PID=%s\nACTIVE_SCALE=2\nCURSOR_VISIBLE=%s\nACTIVE_MACRO=%s\nWIN=%s\t%s\t2\t%s\t%s\n' \
    "$(date +%s%3N)" "$state" "$title" "$res" "$$" "$cursor" "$macro" "$$" "$res" "$state" "$title" > "$tmp"
  mv -f "$tmp" "$dir/window-monitor.txt"
  sleep 0.4
done
