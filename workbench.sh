#!/bin/bash
# Installs what the plug-in needs, builds it, runs its tests inside the real workbench, or starts the
# workbench with it: Debian's Eclipse 4.26, SWTChart, the plug-in and the stand-ins of stubs/.
#   ./workbench.sh install   Debian packages (as root)
#   ./workbench.sh test      build, then run the tests in the workbench under xvfb-run
#   ./workbench.sh start     build, then start the workbench on $DISPLAY (workspace: ./workspace)
set -e
cd "$(dirname "$0")"
J=/usr/share/java
OUT=target/workbench

PACKAGES="libatinject-jsr330-api-java libbatik-java libbcpg-java libbcprov-java libcommons-jxpath-java
libeclipse-compare-core-java libeclipse-compare-java libeclipse-core-commands-java
libeclipse-core-contenttype-java libeclipse-core-databinding-java libeclipse-core-databinding-observable-java
libeclipse-core-databinding-property-java libeclipse-core-expressions-java libeclipse-core-filebuffers-java
libeclipse-core-filesystem-java libeclipse-core-jobs-java libeclipse-core-net-java
libeclipse-core-resources-java libeclipse-core-runtime-java libeclipse-core-variables-java
libeclipse-debug-core-java libeclipse-debug-ui-java libeclipse-e4-core-commands-java
libeclipse-e4-core-contexts-java libeclipse-e4-core-di-annotations-java libeclipse-e4-core-di-extensions-java
libeclipse-e4-core-di-extensions-supplier-java libeclipse-e4-core-di-java libeclipse-e4-core-services-java
libeclipse-e4-emf-xpath-java libeclipse-e4-ui-bindings-java libeclipse-e4-ui-css-core-java
libeclipse-e4-ui-css-swt-java libeclipse-e4-ui-css-swt-theme-java libeclipse-e4-ui-di-java
libeclipse-e4-ui-dialogs-java libeclipse-e4-ui-ide-java libeclipse-e4-ui-model-workbench-java
libeclipse-e4-ui-services-java libeclipse-e4-ui-widgets-java libeclipse-e4-ui-workbench-addons-swt-java
libeclipse-e4-ui-workbench-java libeclipse-e4-ui-workbench-renderers-swt-java
libeclipse-e4-ui-workbench-swt-java libeclipse-e4-ui-workbench3-java libeclipse-emf-common-java
libeclipse-emf-ecore-change-java libeclipse-emf-ecore-java libeclipse-emf-ecore-xmi-java libeclipse-help-java
libeclipse-jface-databinding-java libeclipse-jface-java libeclipse-jface-text-java
libeclipse-ltk-core-refactoring-java libeclipse-ltk-ui-refactoring-java libeclipse-osgi-java
libeclipse-team-core-java libeclipse-team-ui-java libeclipse-text-java libeclipse-ui-console-java
libeclipse-ui-editors-java libeclipse-ui-forms-java libeclipse-ui-ide-application-java libeclipse-ui-ide-java
libeclipse-ui-java libeclipse-ui-navigator-java libeclipse-ui-navigator-resources-java
libeclipse-ui-views-java libeclipse-ui-views-properties-tabbed-java libeclipse-ui-workbench-java
libeclipse-ui-workbench-texteditor-java libeclipse-urischeme-java libequinox-app-java libequinox-bidi-java
libequinox-common-java libequinox-event-java libequinox-launcher-java libequinox-p2-artifact-repository-java
libequinox-p2-core-java libequinox-p2-engine-java libequinox-p2-jarprocessor-java libequinox-p2-metadata-java
libequinox-p2-metadata-repository-java libequinox-p2-repository-java libequinox-preferences-java
libequinox-registry-java libequinox-security-java libequinox-simpleconfigurator-java libfelix-scr-java
libgeronimo-annotation-1.3-spec-java libicu4j-java libjna-java libjna-platform-java libosgi-compendium-java
libservlet-api-java libswt-cairo-gtk-4-jni libswt-gtk-4-java libswt-gtk-4-jni libswtchart-java
libxml-commons-external-java libxz-java xdg-utils xvfb xauth unzip junit4 binutils gcc maven openjdk-17-jdk-headless"

BUNDLES="eclipse-ui-ide-application.jar eclipse-ui-ide.jar eclipse-core-runtime.jar@start equinox-common.jar@2:start
eclipse-core-jobs.jar equinox-registry.jar equinox-preferences.jar eclipse-core-contenttype.jar equinox-app.jar
eclipse-core-filesystem.jar eclipse-help.jar eclipse-core-expressions.jar eclipse-ui.jar eclipse-jface.jar
eclipse-core-commands.jar eclipse-ui-workbench.jar eclipse-jface-databinding.jar
eclipse-core-databinding-observable.jar eclipse-core-databinding-property.jar eclipse-core-databinding.jar
eclipse-e4-core-services.jar eclipse-e4-core-di.jar eclipse-e4-core-di-annotations.jar atinject-jsr330-api.jar
geronimo-annotation-1.3-spec.jar eclipse-e4-core-contexts.jar eclipse-e4-ui-workbench-swt.jar
eclipse-e4-ui-workbench.jar eclipse-e4-ui-model-workbench.jar eclipse-emf-ecore.jar eclipse-emf-common.jar
eclipse-e4-emf-xpath.jar commons-jxpath.jar servlet-api.jar eclipse-e4-ui-services.jar eclipse-e4-ui-di.jar
eclipse-e4-core-di-extensions-supplier.jar eclipse-e4-core-di-extensions.jar eclipse-e4-core-commands.jar
eclipse-emf-ecore-change.jar eclipse-emf-ecore-xmi.jar eclipse-e4-ui-dialogs.jar eclipse-e4-ui-css-core.jar
xml-apis-ext.jar batik-css.jar batik-util.jar batik-gui-util.jar batik-i18n.jar eclipse-e4-ui-css-swt.jar
eclipse-e4-ui-bindings.jar eclipse-e4-ui-workbench3.jar eclipse-e4-ui-css-swt-theme.jar eclipse-e4-ui-widgets.jar
eclipse-urischeme.jar jna.jar jna-platform.jar eclipse-e4-ui-workbench-addons-swt.jar
eclipse-e4-ui-workbench-renderers-swt.jar icu4j.jar eclipse-jface-text.jar eclipse-text.jar equinox-p2-engine.jar
equinox-p2-artifact-repository.jar equinox-p2-metadata.jar equinox-p2-core.jar xz.jar equinox-p2-jarprocessor.jar
equinox-p2-repository.jar equinox-security.jar equinox-p2-metadata-repository.jar equinox-bidi.jar
eclipse-e4-ui-ide.jar eclipse-ui-navigator.jar eclipse-core-resources.jar eclipse-ui-navigator-resources.jar
eclipse-ui-views-properties-tabbed.jar eclipse-ui-forms.jar eclipse-ui-views.jar
eclipse-ui-workbench-texteditor.jar eclipse-compare-core.jar eclipse-ltk-core-refactoring.jar
eclipse-core-filebuffers.jar eclipse-ltk-ui-refactoring.jar eclipse-compare.jar eclipse-ui-editors.jar
eclipse-team-core.jar eclipse-team-ui.jar eclipse-core-net.jar eclipse-debug-ui.jar eclipse-core-variables.jar
eclipse-ui-console.jar eclipse-debug-core.jar org.apache.felix.scr.jar@2:start equinox-event.jar@2:start
swtchart.jar swtchart-ext.jar"

# The packages of a Debian jar, comma-separated, each followed by the given suffix
packages() {
	unzip -Z1 "$J/$1" | grep '\.class$' | xargs -n1 dirname | sort -u | tr / . | sed "s/\$/$2/" | paste -sd,
}

# A manifest-only bundle over a Debian jar that has no OSGi headers: name, version, jar, exported and
# imported packages
wrapper() {
	printf 'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: %s\nBundle-Version: %s\nBundle-ClassPath: external:%s\nExport-Package: %s\n%s' \
		"$1" "$2" "$J/$3" "$4" "${5:+Import-Package: $5
}" | awk '{ print substr($0, 1, 70); for (i = 71; i <= length($0); i += 69) print " " substr($0, i, 69) }' > "$OUT/manifest.txt"
	jar cfm "$OUT/bundles/$1.jar" "$OUT/manifest.txt"
}

build() {
	mvn -q -B package
	rm -rf "$OUT" && mkdir -p "$OUT/bundles"
	wrapper org.osgi.service.prefs 1.1.1 osgi.cmpn.jar 'org.osgi.service.prefs;version="1.1.1"' org.osgi.framework
	wrapper org.osgi.service.event 1.4.0 osgi.cmpn.jar 'org.osgi.service.event;version="1.4.0"' org.osgi.framework
	wrapper org.osgi.util.function 1.1.0 osgi.cmpn.jar 'org.osgi.util.function;version="1.1.0"' org.osgi.framework
	wrapper org.osgi.util.promise 1.1.0 osgi.cmpn.jar 'org.osgi.util.promise;version="1.1.0"' \
		'org.osgi.framework,org.osgi.util.function;version="[1.1,2)"'
	wrapper bcprov 1.72.0 bcprov.jar "$(packages bcprov.jar ';version="1.72.0"')"
	wrapper bcpg 1.72.0 bcpg.jar "$(packages bcpg.jar ';version="1.72.0"')" "$(packages bcprov.jar)"
	wrapper org.eclipse.swt 3.122.0 swt4.jar "$(packages swt4.jar ';version="3.122.0"')"
	# Debian's junit4.jar has a manifest that Equinox refuses; the tests get this one
	wrapper org.junit 4.13.2 junit4.jar "$(packages junit4.jar ';version="4.13.2"')" "org.hamcrest,org.hamcrest.core"
	mv "$OUT/bundles/org.junit.jar" "$OUT"
}

# Writes the configuration of the workbench with Debian's bundles, the wrappers and the given jars
configure() {
	mkdir -p "$OUT/configuration"
	{
		echo "osgi.framework=file:$J/eclipse-osgi.jar"
		echo "osgi.bundles.defaultStartLevel=4"
		echo "osgi.configuration.cascaded=false"
		echo "eclipse.ignoreApp=false"
		echo -n "osgi.bundles="
		for b in $BUNDLES; do echo -n "reference:file:$J/${b%%@*}${b#"${b%%@*}"},"; done
		for b in "$OUT"/bundles/*.jar "$@"; do echo -n "reference:file:$(readlink -f "$b"),"; done
		echo
	} > "$OUT/configuration/config.ini"
}

# Starts the workbench: workspace folder, then Java options
workbench() {
	local data=$1
	shift
	java -Xmx1g "$@" -jar $J/equinox-launcher.jar -clean -install "$OUT" -configuration "$OUT/configuration" -data "$data" \
		-application org.eclipse.ui.ide.workbench -consoleLog -nosplash -perspective org.eclipse.debug.ui.DebugPerspective
}

case "$1" in
install)
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends $PACKAGES
	;;
test)
	build
	configure target/bundles/com.ralvelor.lpcxpresso.debug.ui.jar target/bundles/stubs.jar target/bundles/tests.jar \
		"$OUT/org.junit.jar" $J/hamcrest.jar
	rm -rf "$OUT/test-workspace"
	xvfb-run -a -s '-screen 0 1280x900x24' timeout 1200 "$0" workbench "$OUT/test-workspace" -Dglobals.tests=true 2>&1 | tee "$OUT/test.log"
	grep -Eq '^[0-9]+ passed, 0 failed$' "$OUT/test.log"
	;;
start)
	build
	configure target/bundles/com.ralvelor.lpcxpresso.debug.ui.jar target/bundles/stubs.jar
	workbench "${WORKSPACE:-workspace}"
	;;
workbench)
	shift
	workbench "$@"
	;;
*)
	echo "usage: $0 install|test|start" >&2
	exit 2
	;;
esac
