#!/bin/bash
# Rebuilds the app's SQLite databases src/main/res/raw/<name> from src/main/db/<name>.sql.
set -e
cd "$(dirname "$0")"
mkdir -p ../res/raw
for name in base fav hsrcarno hsreb hsrhistory spedb; do
	rm -f "../res/raw/$name"
	python3 -c 'import sqlite3, sys
con = sqlite3.connect(sys.argv[2])
con.executescript(open(sys.argv[1], encoding="utf-8").read())
con.commit()
con.close()' "$name.sql" "../res/raw/$name"
	echo "built res/raw/$name"
done
