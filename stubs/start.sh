#!/usr/bin/env bash
# Запускает заглушки (stand-ins) серверов входа, загрузки Mojang и maven Forge на 127.0.0.1.
# Использование: stubs/start.sh [порт]   (по умолчанию 8765)
set -euo pipefail
cd "$(dirname "$0")"
rm -rf build
javac -d build/classes $(find game -name '*.java')
exec java StubServer.java "${1:-8765}"
