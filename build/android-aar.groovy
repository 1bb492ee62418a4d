// Runs inside Maven (gmavenplus-plugin, phase generate-sources, after dependency resolution).
//
//  1. unpacks every resolved AAR (compile/runtime/test scope) into target/aar/<g>__<a>__<v>/
//  2. re-points each AAR artifact at its classes.jar (merged with libs/*.jar when present) and
//     gives it an artifact handler with addedToClasspath=true, so Maven's own
//     compile/test classpaths (kotlin-maven-plugin, kapt, maven-compiler-plugin, surefire) contain
//     the AAR classes. Nothing else needs to know about AARs.
//  3. runs aapt (v1) once over the app's res + every AAR's res (with small source fixes for
//     AAPT2-only syntax) -> target/resources.ap_ (resources.arsc + compiled XML + assets, which is
//     what Robolectric loads) and R.java for the app package; then writes one R.java per library
//     package from that library's R.txt with the final ids (what AGP does for non-namespaced libs).
//     -S order: app res first, then libraries with dependents before their dependencies
//     (aapt v1: the first -S wins); test-scope AARs last.
//  4. writes target/test-classes/com/android/tools/test_config.properties for Robolectric.
//
// Properties read from the POM: android.package, android.frameworkRes, android.aapt

import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def props = project.properties
File baseDir = project.basedir
File targetDir = new File(project.build.directory)
File aarRoot = new File(targetDir, 'aar')
String appPackage = props['android.package']
File frameworkRes = new File(props['android.frameworkRes'] ?: '/usr/share/android-framework-res/framework-res.apk')
String aapt = props['android.aapt'] ?: 'aapt'
File manifest = new File(baseDir, 'src/main/AndroidManifest.xml')
File appRes = new File(baseDir, 'src/main/res')
File appAssets = new File(baseDir, 'src/main/assets')
File rDir = new File(targetDir, 'generated-sources/aapt')
File apk = new File(targetDir, 'resources.ap_')

if (!manifest.isFile()) throw new IllegalStateException("missing ${manifest}")
if (!frameworkRes.isFile()) throw new IllegalStateException("missing ${frameworkRes} (apt-get install android-framework-res)")

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { ZipEntry e ->
            File out = new File(dest, e.name)
            if (!out.canonicalPath.startsWith(dest.canonicalPath)) throw new IllegalStateException("bad entry ${e.name}")
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            zf.getInputStream(e).withCloseable { ins -> out.withOutputStream { os -> os << ins } }
        }
    }
}

def mergeJars = { List<File> jars, File dest ->
    def seen = [] as Set
    dest.withOutputStream { fos ->
        new ZipOutputStream(fos).withCloseable { zos ->
            zos.putNextEntry(new ZipEntry('META-INF/MANIFEST.MF'))   // a zip needs >= 1 entry
            zos << 'Manifest-Version: 1.0\r\n\r\n'
            zos.closeEntry()
            seen << 'META-INF/MANIFEST.MF'
            jars.each { File j ->
                new ZipFile(j).withCloseable { zf ->
                    zf.entries().each { ZipEntry e ->
                        if (e.directory || !seen.add(e.name)) return
                        zos.putNextEntry(new ZipEntry(e.name))
                        zf.getInputStream(e).withCloseable { ins -> zos << ins }
                        zos.closeEntry()
                    }
                }
            }
        }
    }
}

// aapt v1 does not understand some AAPT2-era syntax found in newer AARs' values.xml
def fixRes = { File resDir ->
    resDir.eachDirMatch(~/values.*/) { File d ->
        d.eachFileMatch(~/.*\.xml/) { File f ->
            String s = f.getText('UTF-8')
            String t = s.replaceAll(/<id(\s[^>]*?)\/>/, '<item type="id"$1/>')
                        .replaceAll(/<id(\s[^>]*?)>\s*<\/id>/, '<item type="id"$1/>')
                        // framework attrs re-declared with a format inside <declare-styleable>
                        .replaceAll(/<attr\s+format="[^"]*"\s+name="(android:[^"]+)"/, '<attr name="$1"')
                        .replaceAll(/<attr\s+name="(android:[^"]+)"\s+format="[^"]*"/, '<attr name="$1"')
            if (t != s) f.setText(t, 'UTF-8')
        }
    }
    // aapt v1 cannot resolve forward references to ids (AAPT2 can): "@id/x" -> "@+id/x"
    resDir.eachDir { File d ->
        if (d.name.startsWith('values')) return
        d.eachFileMatch(~/.*\.xml/) { File f ->
            String s = f.getText('UTF-8')
            String t = s.replace('"@id/', '"@+id/')
            if (t != s) f.setText(t, 'UTF-8')
        }
    }
}

def dbf = DocumentBuilderFactory.newInstance()
def xml = { File f -> dbf.newDocumentBuilder().parse(f).documentElement }

def classpathHandler = new DefaultArtifactHandler('aar')
classpathHandler.extension = 'aar'
classpathHandler.language = 'java'
classpathHandler.addedToClasspath = true

// ---------------------------------------------------------------- 1 + 2: unpack, re-point
def libs = []   // [key, dir, pkg, res, assets, rtxt, test, deps]
project.artifacts.each { a ->
    if (a.type != 'aar') return
    String key = "${a.groupId}:${a.artifactId}"
    File dir = new File(aarRoot, "${a.groupId}__${a.artifactId}__${a.version}")
    File stamp = new File(dir, '.unpacked')
    File aarFile = a.file
    if (aarFile.name.endsWith('.aar')) {
        if (!stamp.isFile() || stamp.lastModified() < aarFile.lastModified()) {
            dir.deleteDir(); dir.mkdirs()
            unzip(aarFile, dir)
            if (new File(dir, 'res').isDirectory()) fixRes(new File(dir, 'res'))
            stamp.text = aarFile.path
        }
    } else {
        aarFile = new File(stamp.text.trim())   // already re-pointed earlier in this Maven session
    }
    File classesJar = new File(dir, 'classes.jar')
    List<File> extraJars = (new File(dir, 'libs').listFiles({ f -> f.name.endsWith('.jar') } as FileFilter) ?: []) as List
    File cpJar = classesJar
    if (extraJars) {
        cpJar = new File(dir, 'classes-and-libs.jar')
        if (!cpJar.isFile() || cpJar.lastModified() < stamp.lastModified()) mergeJars([classesJar] + extraJars.sort(), cpJar)
    }
    if (!cpJar.isFile()) {   // an AAR without code: give it an empty jar so the classpath stays valid
        cpJar = new File(dir, 'empty.jar')
        if (!cpJar.isFile()) mergeJars([], cpJar)
    }
    a.file = cpJar
    a.artifactHandler = classpathHandler

    String pkg = xml(new File(dir, 'AndroidManifest.xml')).getAttribute('package')
    File res = new File(dir, 'res')
    boolean hasRes = res.isDirectory() && res.listFiles().any { it.isDirectory() && it.list().length > 0 }
    def deps = [] as Set
    File pom = new File(aarFile.parentFile, aarFile.name.replaceAll(/\.aar$/, '.pom'))
    if (pom.isFile()) {
        def nodes = xml(pom).getElementsByTagName('dependency')
        for (int i = 0; i < nodes.length; i++) {
            def n = nodes.item(i)
            def child = { String t -> def l = n.getElementsByTagName(t); l.length ? l.item(0).textContent.trim() : '' }
            deps << "${child('groupId')}:${child('artifactId')}".toString()
        }
    }
    File assets = new File(dir, 'assets')
    libs << [key: key, dir: dir.name, pkg: pkg, res: hasRes ? res : null, assets: assets.isDirectory() ? assets : null,
             rtxt: new File(dir, 'R.txt'), test: a.scope == 'test', deps: deps]
}

// ---------------------------------------------------------------- 3: aapt
// topological order over the POM-declared dependencies: a library before everything it depends on.
// Test-scope AARs come last (their resources are needed at test time, e.g. for their themes).
def ordered = []
['main', 'test'].each { phase ->
    def group = libs.findAll { phase == 'test' ? it.test : !it.test }
    def byKey = group.collectEntries { [(it.key): it] }
    def post = []
    def state = [:]
    def visit
    visit = { lib ->
        if (state[lib.key]) return
        state[lib.key] = 'seen'
        lib.deps.each { d -> if (byKey[d]) visit(byKey[d]) }
        post << lib
    }
    group.each { visit(it) }
    ordered.addAll(post.reverse())   // dependents first
}
def resLibs = ordered.findAll { it.res != null }

File symDir = new File(targetDir, 'aapt-symbols')
rDir.deleteDir(); rDir.mkdirs(); symDir.mkdirs()
def cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay',
           '-M', manifest.path,
           '-I', frameworkRes.path,
           '-J', rDir.path,
           '--output-text-symbols', symDir.path,
           '-F', apk.path]
if (appRes.isDirectory()) cmd += ['-S', appRes.path]
resLibs.each { cmd += ['-S', it.res.path] }
if (appAssets.isDirectory()) cmd += ['-A', appAssets.path]
ordered.findAll { it.assets != null }.each { cmd += ['-A', it.assets.path] }

log.info("aapt: app res + ${resLibs.size()} library res dirs -> ${apk.name}")
log.debug(cmd.join(' '))
def proc = new ProcessBuilder(cmd as List<String>).redirectErrorStream(true).start()
def out = proc.inputStream.text
int rc = proc.waitFor()
if (rc != 0) {
    log.error(out)
    throw new IllegalStateException("aapt failed with exit code ${rc}; command: ${cmd.join(' ')}")
}
if (out.trim()) log.info(out.trim())

// R classes for the libraries, like AGP does it: each library package gets exactly the symbols of
// its own R.txt, with the final ids of the app (aapt --extra-packages would give each of them
// ALL resources: ~2 MB of Java per package, which made kapt + javac take ~40 s).
def finalIds = [:]
new File(symDir, 'R.txt').eachLine { String line ->
    def m = line =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
    if (m.matches()) finalIds["${m.group(2)} ${m.group(3)}".toString()] = [m.group(1), m.group(4)]
}
def symbolsByPkg = new TreeMap()    // pkg -> ("type name" -> [javaType, value])
int missing = 0
ordered.each { lib ->
    if (lib.pkg == appPackage || !lib.rtxt.isFile()) return
    lib.rtxt.eachLine { String line ->
        def m = line =~ /^(int(?:\[\])?) (\w+) (\w+) .*$/
        if (!m.matches()) return
        String k = "${m.group(2)} ${m.group(3)}"
        def v = finalIds[k]
        if (v == null) { missing++; log.debug("not in final table: ${lib.key} ${k}"); return }
        symbolsByPkg.computeIfAbsent(lib.pkg, { new TreeMap() })[k] = v
    }
}
if (missing) log.info("${missing} symbols of library R.txt files are not in the final resource table (version skew, skipped like AGP does; -X lists them)")
symbolsByPkg.each { String pkg, Map syms ->
    def byType = new TreeMap()
    syms.each { String k, v -> def (type, name) = k.split(' '); byType.computeIfAbsent(type, { [] }) << [name, v[0], v[1]] }
    def sb = new StringBuilder("/* generated by build/android-aar.groovy from R.txt */\npackage ${pkg};\n\npublic final class R {\n")
    byType.each { type, entries ->
        sb << "  public static final class ${type} {\n"
        entries.each { e ->
            if (e[1] == 'int[]') sb << "    public static final int[] ${e[0]} = ${e[2]};\n"
            else sb << "    public static final int ${e[0]} = ${e[2]};\n"
        }
        sb << "  }\n"
    }
    sb << "}\n"
    File f = new File(rDir, pkg.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    f.setText(sb.toString(), 'UTF-8')
}
log.info("R: ${appPackage} (aapt) + ${symbolsByPkg.size()} library packages (from R.txt)")
project.addCompileSourceRoot(rDir.path)

// ---------------------------------------------------------------- 4: Robolectric build-system API
File testConfig = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
testConfig.parentFile.mkdirs()
def p = new Properties()
p.setProperty('android_merged_manifest', manifest.absolutePath)
p.setProperty('android_resource_apk', apk.absolutePath)
p.setProperty('android_custom_package', appPackage)
testConfig.withOutputStream { p.store(it, 'written by build/android-aar.groovy') }
log.info("AARs: ${libs.count { !it.test }} main + ${libs.count { it.test }} test; wrote ${testConfig}")
// no manifest merger runs: say which AARs declare components that the app manifest may need by hand
def withComponents = libs.findAll { !it.test && (new File(aarRoot, "${it.dir}/AndroidManifest.xml").getText('UTF-8') =~ /<(provider|service|receiver|activity)\b/).find() }
if (withComponents) log.info("AAR manifests with components (merge by hand into src/main/AndroidManifest.xml if needed): ${withComponents*.key.join(', ')}")
