#!/usr/bin/env bash
# Starts the Eclipse IDE workbench with the GDT bundle installed and started:
#   001_dravedor/workbench/start.sh <Dravedor folder> <workspace folder> [more Eclipse arguments, e.g. -debug]
# The IDE's bundles come from Maven Central (pom.xml beside this script), the GDT bundle from the build. A Dravedor
# folder that has no conf/environment.cfg yet gets the plainest working sample: sample/ beside this script and the
# server webapp (002_erp/src/main/webapp) as Project/Server/DravedorERP, with its root layer packed as layer_sys.lyr and
# the framework jar of the build as WEB-INF/lib/DravedorERPFramework.jar.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$here/../.." && pwd)
dravedor=$(realpath -m "${1:?usage: start.sh <Dravedor folder> <workspace folder>}")
workspace=$(realpath -m "${2:?usage: start.sh <Dravedor folder> <workspace folder>}")
shift 2

bundle="$root/001_dravedor/target/dravedor-gdt-1.0.0.jar"
[ -f "$bundle" ] || (cd "$root" && mvn -B -q package -DskipTests)
plugins="$here/target/plugins"
if [ ! "$plugins/.complete" -nt "$here/pom.xml" ]; then
	mvn -B -q -f "$here/pom.xml" dependency:copy-dependencies -DoutputDirectory="$plugins"
	touch "$plugins/.complete"
fi
cp "$bundle" "$plugins/"
java "$here/Configure.java" "$plugins" "$here/target/configuration"

if [ ! -f "$dravedor/conf/environment.cfg" ]; then
	mkdir -p "$dravedor"
	cp -rn "$here/sample/." "$dravedor/"
	if [ ! -d "$dravedor/Project/Server/DravedorERP" ]; then
		cp -r "$root/002_erp/src/main/webapp" "$dravedor/Project/Server/DravedorERP"
		# the model folders of a layer, as the framework makes them (LayerResolverImpl.makeLayerDir)
		for model in "$dravedor"/Project/Server/DravedorERP/WEB-INF/layers/*/model; do
			mkdir -p "$model"/got/datadictionary/{datatypes,enums,tables} "$model"/got/{forms,menuitems,menus,classes,reports} "$model/resource"
		done
		# the root layer as a Dravedor folder has it, a binary package: layer_sys.lyr holds Layer.xml, binary/ and
		# model/sys.got, the zip of the model folder with Layer.xml at its root (LayerResolverImpl.resolveLayer)
		layers="$dravedor/Project/Server/DravedorERP/WEB-INF/layers"
		cp "$layers/sys/Layer.xml" "$layers/sys/model/"
		(cd "$layers/sys/model" && jar cfM sys.got Layer.xml got resource && rm -r Layer.xml got resource)
		(cd "$layers/sys" && jar cfM ../layer_sys.lyr Layer.xml binary model) && rm -r "$layers/sys"
		# the framework jar of the build, where the plug-in reads its version and the framework user library its types
		mkdir -p "$dravedor/Project/Server/DravedorERP/WEB-INF/lib"
		cp "$root/002_erp/target/dravedor-erp-1.0.0.jar" "$dravedor/Project/Server/DravedorERP/WEB-INF/lib/DravedorERPFramework.jar"
	fi
fi
# Ant for the packers, ready to run (AntExecuteHelp unpacks it the same way, but cannot mark bin/ant.bat executable)
mkdir -p "$dravedor/Eclipse"
if [ ! -x "$dravedor/Eclipse/ant/bin/ant.bat" ]; then
	(cd "$here/target" && jar xf "$bundle" resource/ant.zip)
	(cd "$dravedor/Eclipse" && jar xf "$here/target/resource/ant.zip")
	chmod +x "$dravedor/Eclipse/ant/bin/ant.bat"
fi

# run from <Dravedor folder>/Eclipse, where Eclipse is installed in a Dravedor folder (the chat view keeps its page there)
cd "$dravedor/Eclipse"
# --add-opens: the framework's Hibernate session factory reads Hibernate's class metadata map by reflection; cglib defines classes.
# Eclipse's launcher starts the framework and, when the workbench exits, stops it (the bundles save their preferences) and
# ends the JVM; Equinox's own main (java -jar org.eclipse.osgi.jar) leaves both running.
exec java --add-opens java.base/java.util=ALL-UNNAMED --add-opens java.base/java.lang=ALL-UNNAMED -Ddravedor.dir="$dravedor" \
	-Dosgi.framework="file:$(ls "$plugins"/org.eclipse.osgi-*.jar)" -jar "$(ls "$plugins"/org.eclipse.equinox.launcher-*.jar)" \
	-configuration "$here/target/configuration" -data "$workspace" -consoleLog "$@"
