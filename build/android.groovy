// The Android step of the Maven build (run by gmavenplus in generate-sources):
// 0. resolves android.deps / android.test.deps like Gradle (one version per group:artifact, the highest)
// 1. puts each AAR's classes.jar (and libs/*.jar) on the class paths; a classes.jar still on the old
//    support library (android/support/...) is jetified to AndroidX names first, as Gradle's Jetifier does
// 2. rewrites the AARs' res so that Debian's aapt1 can read them
// 3. runs aapt over src/main/res + the libraries' res, keeping the ids of the given R.java files
// 4. writes the library R classes from each AAR's R.txt with aapt's values
// 5. writes Robolectric's test_config.properties (binary resources)
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact as AetherArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.resolution.VersionRangeRequest
import org.eclipse.aether.util.version.GenericVersionScheme
import javax.xml.parsers.DocumentBuilderFactory
import java.util.zip.ZipFile

def base = project.basedir
def target = new File(project.build.directory)
target.mkdirs()
def system = session.container.lookup(RepositorySystem)
def repoSession = session.repositorySession
def remotes = project.remoteProjectRepositories
def scheme = new GenericVersionScheme()
def ver = { String v -> scheme.parseVersion(v) }

// ---------- 0. resolution ----------
def parseRoots = { String text ->
    (text ?: '').split(/\s+/).findAll { it }.collect { c ->
        def p = c.split(':'); [g: p[0], a: p[1], v: p[2], cl: p.length > 3 ? p[3] : '']
    }
}
def descriptorCache = [:]
def pickVersion = { String g, String a, String spec ->
    if (!spec) return null
    if (!(spec.startsWith('[') || spec.startsWith('('))) return spec
    def m = spec =~ /^\[([^,\]]+)\]$/
    if (m) return m[0][1]
    def res = system.resolveVersionRange(repoSession, new VersionRangeRequest(new AetherArtifact("$g:$a:pom:$spec"), remotes, null))
    return res.highestVersion?.toString()
}
def packagingOf = { String g, String a, String v ->
    try {
        def r = system.resolveArtifact(repoSession, new ArtifactRequest(new AetherArtifact("$g:$a:pom:$v"), remotes, null))
        def doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(r.artifact.file)
        def n = doc.documentElement.getElementsByTagName('packaging')
        for (int i = 0; i < n.length; i++) if (n.item(i).parentNode == doc.documentElement) return n.item(i).textContent.trim()
    } catch (Exception e) { }
    'jar'
}
def descriptor = { String g, String a, String v ->
    def key = "$g:$a:$v"
    if (!descriptorCache.containsKey(key)) {
        def res = system.readArtifactDescriptor(repoSession, new ArtifactDescriptorRequest(new AetherArtifact("$g:$a:pom:$v"), remotes, null))
        // a POM with packaging pom (Gradle-published, e.g. react-android) marks its real deps optional
        boolean keepOptional = packagingOf(g, a, v) == 'pom'
        def deps = res.dependencies.findAll { d ->
            (keepOptional || !d.optional) && d.scope in ['compile', 'runtime', '']
        }.collect { d -> [g: d.artifact.groupId, a: d.artifact.artifactId, v: d.artifact.version, cl: d.artifact.classifier ?: ''] }
        descriptorCache[key] = deps
    }
    descriptorCache[key]
}
def skip = ['org.robolectric:android-all', 'com.google.android:android', 'org.json:json', 'junit:junit'] as Set
def resolveAll = { List roots ->
    def chosen = [:]   // ga -> version
    def classifier = [:]
    roots.each { r -> classifier["$r.g:$r.a"] = r.cl }
    boolean changed = true
    int passes = 0
    while (changed && passes++ < 20) {
        changed = false
        def seen = [] as Set
        def queue = new ArrayDeque(roots)
        while (!queue.isEmpty()) {
            def d = queue.poll()
            def ga = "$d.g:$d.a"
            if (ga in skip) continue
            def v = pickVersion(d.g, d.a, d.v)
            if (v == null) continue
            def cur = chosen[ga]
            if (cur == null || ver(v) > ver(cur)) { chosen[ga] = v; changed = true }
            if (seen.add(ga)) descriptor(d.g, d.a, chosen[ga]).each { queue.add(it) }
        }
    }
    // keep only what is reachable through the chosen versions
    def reach = new LinkedHashSet()
    def queue = new ArrayDeque(roots.collect { "$it.g:$it.a" })
    while (!queue.isEmpty()) {
        def ga = queue.poll()
        if (ga in skip || !chosen[ga] || !reach.add(ga)) continue
        def (g, a) = ga.split(':')
        descriptor(g, a, chosen[ga]).each { queue.add("$it.g:$it.a") }
    }
    reach.collect { ga -> def (g, a) = ga.split(':'); [g: g, a: a, v: chosen[ga], cl: classifier[ga] ?: ''] }
}
def fetch = { Map d ->
    def pk = packagingOf(d.g, d.a, d.v)
    def types = pk == 'aar' ? ['aar', 'jar'] : ['jar', 'aar']
    for (t in types) {
        try {
            def r = system.resolveArtifact(repoSession, new ArtifactRequest(new AetherArtifact(d.g, d.a, d.cl, t, d.v), remotes, null))
            return [file: r.artifact.file, type: t]
        } catch (Exception e) { }
    }
    if (pk != 'pom') log.warn("android: no artifact for $d.g:$d.a:$d.v")
    null
}

def mainRoots = parseRoots(project.properties['android.deps'])
def testRoots = parseRoots(project.properties['android.test.deps'])
def mainSet = resolveAll(mainRoots)
def mainGa = mainSet.collect { "$it.g:$it.a" } as Set
def testSet = resolveAll(mainRoots + testRoots).findAll { !("$it.g:$it.a" in mainGa) }
new File(target, 'android-deps.txt').text = (mainSet.collect { "$it.g:$it.a:$it.v" } + testSet.collect { "test $it.g:$it.a:$it.v" }).join('\n') + '\n'

// ---------- 1. AARs to class paths ----------
def aarDir = new File(target, 'aar')
def unpack = { File aar, File dir ->
    def stamp = new File(dir, '.unpacked')
    if (stamp.exists() && stamp.lastModified() >= aar.lastModified()) return
    dir.deleteDir(); dir.mkdirs()
    new ZipFile(aar).withCloseable { z ->
        z.entries().each { e ->
            if (e.directory) return
            def n = e.name
            if (n == 'classes.jar' || n == 'R.txt' || n == 'AndroidManifest.xml' || n.startsWith('res/') || (n.startsWith('libs/') && n.endsWith('.jar'))) {
                def out = new File(dir, 'raw/' + n); out.parentFile.mkdirs()
                out.withOutputStream { os -> z.getInputStream(e).withCloseable { os << it } }
            }
        }
    }
    stamp.text = 'ok'
}
// Jetifier over a library's classes.jar that names android/support/ classes (AndroidX's own jars keep
// android.support.v4.media names on purpose and are not touched); others are used as they are.
def jetify = { File jar ->
    if (!jar.exists()) return jar
    def out = new File(jar.parentFile, 'classes-jetified.jar')
    if (out.exists() && out.lastModified() >= jar.lastModified()) return out
    // A jar found free of support classes is marked, so that later builds don't read it again.
    def plain = new File(jar.parentFile, 'classes.plain')
    if (plain.exists() && plain.lastModified() >= jar.lastModified()) return jar
    def old = new ZipFile(jar).withCloseable { z ->
        z.entries().toList().any { e -> e.name.endsWith('.class') && new String(z.getInputStream(e).bytes, 'ISO-8859-1').contains('android/support/') }
    }
    if (!old) { plain.text = 'ok'; return jar }
    def config = com.android.tools.build.jetifier.core.config.ConfigParser.INSTANCE.loadDefaultConfig()
    def companion = com.android.tools.build.jetifier.processor.Processor.getField('Companion').get(null)
    // all but the config at their defaults (Kotlin default-argument mask 0b1111110)
    def processor = companion.createProcessor3$default(companion, config, false, false, false, false, false, null, 126, null)
    processor.transform2([new com.android.tools.build.jetifier.processor.FileMapping(jar, out)] as Set, true, false)
    log.info("android: jetified $jar")
    out
}
def libs = []   // [dep, dir] of every AAR (main and test)
def newArtifacts = []
def addArtifact = { Map d, File file, String scope, String suffix ->
    def h = new DefaultArtifactHandler('jar'); h.addedToClasspath = true
    def art = new org.apache.maven.artifact.DefaultArtifact(d.g, d.a + suffix, d.v, scope, 'jar', d.cl ?: null, h)
    art.file = file
    newArtifacts << art
}
[[mainSet, 'compile'], [testSet, 'test']].each { set, scope ->
    set.each { d ->
        def f = fetch(d)
        if (f == null) return
        if (f.type == 'aar') {
            def dir = new File(aarDir, "$d.g/$d.a-$d.v")
            unpack(f.file, dir)
            def raw = new File(dir, 'raw')
            def cj = d.g.startsWith('androidx.') ? new File(raw, 'classes.jar') : jetify(new File(raw, 'classes.jar'))
            if (cj.exists()) addArtifact(d, cj, scope, '')
            new File(raw, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.eachWithIndex { j, i -> addArtifact(d, j, scope, "-libs$i") }
            libs << [d: d, dir: dir, scope: scope]
        } else {
            addArtifact(d, f.file, scope, '')
        }
    }
}
def keep = project.resolvedArtifacts.findAll { a -> !newArtifacts.any { it.groupId == a.groupId && it.artifactId == a.artifactId } }
project.resolvedArtifacts = new LinkedHashSet(keep + newArtifacts)
log.info("android: ${newArtifacts.size()} artifacts on the class paths (${libs.size()} AARs)")

// ---------- 2. AAR res for aapt1 ----------
def dbf = DocumentBuilderFactory.newInstance()
def lateAttrs = ['lStar'] as Set   // framework attrs that API 29 lacks
def vTooNew = { String folder -> folder.split('-').any { it ==~ /v(\d+)/ && (it.substring(1) as int) >= 30 } }
def fixRes = { File rawRes, File outRes ->
    def stamp = new File(outRes.parentFile, 'res.fixed')
    if (stamp.exists()) return
    outRes.deleteDir(); outRes.mkdirs()
    // macros of the whole library, inlined where used
    def macros = [:]
    rawRes.listFiles()?.findAll { it.name.startsWith('values') }?.each { dir ->
        dir.listFiles()?.each { f ->
            def t = f.getText('UTF-8')
            (t =~ /(?s)<macro\s+name="([^"]+)"\s*>(.*?)<\/macro>/).each { m -> macros[m[1]] = m[2].trim() }
        }
    }
    rawRes.listFiles()?.each { dir ->
        if (!dir.directory || vTooNew(dir.name)) return
        def od = new File(outRes, dir.name); od.mkdirs()
        dir.listFiles()?.each { f ->
            def of = new File(od, f.name)
            if (!f.name.endsWith('.xml')) { of.bytes = f.bytes; return }
            def t = f.getText('UTF-8')
            t = t.replaceAll(/(?s)<macro\s+name="[^"]+"\s*>.*?<\/macro>/, '')
            t = t.replaceAll(/@macro\/([A-Za-z0-9_.]+)/) { all, n -> macros[n] ?: all }
            t = t.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            t = t.replaceAll(/(<attr\s+name="android:[^"]+")\s+format="[^"]*"/, '$1')
            t = t.replaceAll(/<attr\s+format="[^"]*"\s+(name="android:[^"]+")/, '<attr $1')
            t = t.replaceAll(/<dimen\s+name="([^"]+)">(\s*-?[0-9.]+%\s*)<\/dimen>/, '<item name="$1" type="dimen" format="fraction">$2</item>')
            lateAttrs.each { a ->
                t = t.replaceAll(/<attr\s+name="android:$a"\s*\/>/, '')
                t = t.replaceAll(/(?s)<item\s+name="android:$a"\s*>.*?<\/item>/, '')
                t = t.replaceAll(/\s+android:$a="[^"]*"/, '')
            }
            of.setText(t, 'UTF-8')
        }
    }
    stamp.text = 'ok'
}
def libRes = []
libs.each { l ->
    def raw = new File(l.dir, 'raw/res')
    if (raw.directory && l.scope == 'compile') {
        def out = new File(l.dir, 'res')
        fixRes(raw, out)
        libRes << out
    }
}

// ---------- 3. aapt ----------
def resDir = new File(base, 'src/main/res')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def assets = new File(base, 'src/main/assets')
def rOut = new File(target, 'generated-sources/r')
rOut.deleteDir(); rOut.mkdirs()
project.addCompileSourceRoot(rOut.path)
def appPackage = dbf.newDocumentBuilder().parse(manifest).documentElement.getAttribute('package')

// the given R.java files: type -> name -> id
def givenR = [:].withDefault { [:] }
def givenPkgs = [] as Set
def typeIdOf = [:]
// The given R.java files (src/main/r) are read here, not compiled: they fix the ids; aapt writes
// each given package's R class with those ids plus the resources that no given R holds.
def srcRoots = [new File(base, 'src/main/r')]
srcRoots.each { root ->
    root.eachFileRecurse { f ->
        if (f.name != 'R.java') return
        def t = f.getText('UTF-8')
        def pm = t =~ /package\s+([\w.]+)\s*;/
        if (pm) givenPkgs << pm[0][1]
        def type = null
        t.eachLine { line ->
            def cm = line =~ /static final class (\w+)\s*\{/
            if (cm) { type = cm[0][1]; return }
            def fm = line =~ /(?:static final int |^\s*)(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;/   // field or static { x = N; }
            if (fm && type && type != 'styleable') {
                def name = fm[0][1]; def sv = fm[0][2]
                long id = sv.startsWith('0x') ? Long.parseLong(sv.substring(2), 16) : Long.parseLong(sv)
                def tb = (id >> 16) & 0xff
                if (typeIdOf.containsKey(type) && typeIdOf[type] != tb) { log.warn("android: $type/$name type byte differs, skipped"); return }
                typeIdOf[type] = tb
                def old = givenR[type][name]
                if (old != null && old != id) { log.warn("android: $type/$name has two ids, kept the first"); return }
                givenR[type][name] = id
            }
        }
    }
}
// what src/main/res defines: type -> names
def defined = [:].withDefault { [] as Set }
def allIds = new TreeSet()
def scanRes = { File res, boolean own ->
    res.listFiles()?.findAll { it.directory }?.each { dir ->
        def ftype = dir.name.split('-')[0]
        dir.listFiles()?.each { f ->
            def t = f.name.endsWith('.xml') ? f.getText('UTF-8') : ''
            (t =~ /@\+id\/([A-Za-z0-9_.]+)/).each { allIds << it[1] }
            if (!own) return
            if (ftype == 'values') {
                (t =~ /<(string-array|integer-array|string|color|dimen|bool|integer|style|attr|plurals|fraction|array|item|declare-styleable)\b([^>]*)>?/).each { m ->
                    def tag = m[1]; def attrs = m[2]
                    def nm = (attrs =~ /\bname="([^"]+)"/); if (!nm) return
                    def name = nm[0][1].replace('.', '_')
                    def typ = tag
                    if (tag == 'item') { def tm = attrs =~ /\btype="([^"]+)"/; if (!tm) return; typ = tm[0][1] }
                    if (tag.endsWith('array')) typ = 'array'
                    if (tag == 'declare-styleable') return
                    if (typ == 'attr' && name.startsWith('android:')) return
                    defined[typ] << name
                }
                (t =~ /<declare-styleable[^>]*>(?s)(.*?)<\/declare-styleable>/).each { m ->
                    (m[1] =~ /<attr\s+name="([^":]+)"[^>]*(format|>)/).each { a -> defined['attr'] << a[1] }
                }
            } else {
                defined[ftype] << f.name.replaceAll(/\..*$/, '')
            }
        }
    }
}
scanRes(resDir, true)
libRes.each { scanRes(it, false) }
// aapt1 insists on attr being type 1 ("First type is not attr!"). When the given R puts attr elsewhere,
// attr and the type at 1 swap places for aapt, and the built table is patched back (swapTypes below).
int swapA = 1, swapB = (typeIdOf['attr'] ?: 1) as int
def swapTypeName = typeIdOf.find { k, v -> v == 1 }?.key
def aaptId = { String type, long id ->
    if (swapB == 1) return id
    if (type == 'attr') return (id & 0xff00ffffL) | (swapA << 16)
    if (type == swapTypeName) return (id & 0xff00ffffL) | (swapB << 16)
    id
}
def idsDir = new File(target, 'aapt-ids/values'); idsDir.mkdirs()
givenR['id'].keySet().each { allIds << it }
new File(idsDir, 'ids.xml').withWriter('UTF-8') { w ->
    w << '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n'
    allIds.each { w << "  <item type=\"id\" name=\"$it\"/>\n" }
    def usedIds = [:]
    givenR.each { type, names ->
        names.each { name, id ->
            if (type != 'id' && !(name in defined[type])) return
            if (usedIds.containsKey(id)) { log.warn("android: id 0x${Long.toHexString(id)} given to $type/$name and ${usedIds[id]}, skipped"); return }
            usedIds[id] = "$type/$name"
            w << "  <public type=\"$type\" name=\"$name\" id=\"0x${Long.toHexString(aaptId(type, id))}\"/>\n"
        }
    }
    w << '</resources>\n'
}
def apk = new File(target, 'resources.ap_')

// Swaps resource types a and b of package 0x7f in a built apk: resources.arsc (type ids, type names,
// every reference, bag key and parent) and every compiled XML (resource map, typed attribute values).
def swapTypes(File apkFile, int a, int b) {
    def sw = { int v ->
        int t = (v >>> 16) & 0xff
        ((v >>> 24) == 0x7f && (t == a || t == b)) ? (int) ((v & ((int) 0xff00ffffL)) | ((t == a ? b : a) << 16)) : v
    }
    def value = { java.nio.ByteBuffer bb, int q ->
        int dt = bb.get(q + 3) & 0xff
        if (dt in [1, 2, 7, 8]) bb.putInt(q + 4, sw(bb.getInt(q + 4)))
    }
    def arsc = { byte[] bytes ->
        def bb = java.nio.ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        int pos = bb.getShort(2) & 0xffff
        while (pos < bytes.length) {
            int ct = bb.getShort(pos) & 0xffff, csz = bb.getInt(pos + 4)
            if (ct == 0x0200 && bb.getInt(pos + 8) == 0x7f) {
                int p = pos
                // type names: swap strings a-1 and b-1 of the type string pool (equal lengths)
                int sp = p + bb.getInt(p + 268)
                int count = bb.getInt(sp + 8), flags = bb.getInt(sp + 16), start = sp + bb.getInt(sp + 20)
                boolean utf8 = (flags & 0x100) != 0
                def strAt = { int i ->
                    int o = start + bb.getInt(sp + (bb.getShort(sp + 2) & 0xffff) + 4 * i)
                    int len = utf8 ? (bytes[o + 1] & 0xff) : (bb.getShort(o) & 0xffff)
                    [o + 2, utf8 ? len : 2 * len]
                }
                def (oa, la) = strAt(a - 1); def (ob, lb) = strAt(b - 1)
                if (la != lb) throw new RuntimeException("aapt: cannot swap types $a and $b (names differ in length)")
                for (int i = 0; i < la; i++) { byte x = bytes[oa + i]; bytes[oa + i] = bytes[ob + i]; bytes[ob + i] = x }
                int c = p + (bb.getShort(p + 2) & 0xffff)
                while (c < p + csz) {
                    int t2 = bb.getShort(c) & 0xffff, hs = bb.getShort(c + 2) & 0xffff, s2 = bb.getInt(c + 4)
                    if (t2 == 0x0202 || t2 == 0x0201) {
                        int id = bytes[c + 8] & 0xff
                        if (id == a || id == b) bytes[c + 8] = (byte) (id == a ? b : a)
                    }
                    if (t2 == 0x0201) {
                        int n = bb.getInt(c + 12), es = c + bb.getInt(c + 16)
                        for (int i = 0; i < n; i++) {
                            int off = bb.getInt(c + hs + 4 * i)
                            if (off == -1) continue
                            int e = es + off
                            int esz = bb.getShort(e) & 0xffff, ef = bb.getShort(e + 2) & 0xffff
                            if ((ef & 1) != 0) {
                                bb.putInt(e + 8, sw(bb.getInt(e + 8)))
                                int mc = bb.getInt(e + 12)
                                for (int m = 0; m < mc; m++) {
                                    int mp = e + esz + 12 * m
                                    bb.putInt(mp, sw(bb.getInt(mp)))
                                    value(bb, mp + 4)
                                }
                            } else value(bb, e + esz)
                        }
                    }
                    c += s2
                }
            }
            pos += csz
        }
        bytes
    }
    def axml = { byte[] bytes ->
        def bb = java.nio.ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        int pos = bb.getShort(2) & 0xffff
        while (pos + 8 <= bytes.length) {
            int t = bb.getShort(pos) & 0xffff, hs = bb.getShort(pos + 2) & 0xffff, sz = bb.getInt(pos + 4)
            if (sz <= 0) break
            if (t == 0x0180) for (int q = pos + hs; q < pos + sz; q += 4) bb.putInt(q, sw(bb.getInt(q)))
            if (t == 0x0102) {
                int ext = pos + hs
                int aStart = bb.getShort(ext + 8) & 0xffff, aSize = bb.getShort(ext + 10) & 0xffff, aCount = bb.getShort(ext + 12) & 0xffff
                for (int i = 0; i < aCount; i++) value(bb, ext + aStart + i * aSize + 12)
            }
            if (t == 0x0104) value(bb, pos + hs + 4)
            pos += sz
        }
        bytes
    }
    def tmp = new File(apkFile.path + '.tmp')
    new ZipFile(apkFile).withCloseable { z ->
        new java.util.zip.ZipOutputStream(new FileOutputStream(tmp)).withCloseable { zo ->
            z.entries().each { e ->
                byte[] data = z.getInputStream(e).bytes
                if (e.name == 'resources.arsc') data = arsc(data)
                else if (e.name.endsWith('.xml') && data.length > 8 && data[0] == 3 && data[1] == 0) data = axml(data)
                def ne = new java.util.zip.ZipEntry(e.name)
                ne.method = e.method
                if (e.method == java.util.zip.ZipEntry.STORED) {
                    def crc = new java.util.zip.CRC32(); crc.update(data)
                    ne.size = data.length; ne.compressedSize = data.length; ne.crc = crc.value
                }
                zo.putNextEntry(ne); zo.write(data); zo.closeEntry()
            }
        }
    }
    apkFile.delete(); tmp.renameTo(apkFile)
}
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '--min-sdk-version', '21', '--target-sdk-version', '34',
           '-M', manifest.path, '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-F', apk.path, '-J', rOut.path, '--output-text-symbols', target.path]
if (assets.directory) cmd += ['-A', assets.path]
def extraPkgs = givenPkgs.findAll { it != appPackage }.sort()
if (extraPkgs) cmd += ['--extra-packages', extraPkgs.join(':')]
if (resDir.directory) cmd += ['-S', resDir.path]
libRes.each { cmd += ['-S', it.path] }
cmd += ['-S', new File(target, 'aapt-ids').path]
def proc = cmd.execute(null, base)
def out = new StringBuffer(); def err = new StringBuffer()
proc.waitForProcessOutput(out, err)
if (proc.exitValue() != 0) {
    new File(target, 'aapt.log').text = err.toString()
    throw new RuntimeException("aapt failed (${proc.exitValue()}):\n" + err.toString().readLines().take(60).join('\n'))
}
if (swapB != 1) {
    swapTypes(apk, swapA, swapB)
    def swapText = { String text ->
        text.replaceAll(/0x7f(0$swapA|0${Integer.toHexString(swapB)})([0-9a-f]{4})/) { all, t, e ->
            '0x7f' + ((Integer.parseInt(t, 16) == swapA) ? String.format('%02x', swapB) : String.format('%02x', swapA)) + e
        }
    }
    def rt = new File(target, 'R.txt')
    rt.text = swapText(rt.text)
    rOut.eachFileRecurse { f -> if (f.name == 'R.java') f.setText(swapText(f.getText('UTF-8')), 'UTF-8') }
}

// ---------- 4. library R classes ----------
def appSymbols = [:]   // "type name" -> value string
def appStyleables = [:]
new File(target, 'R.txt').eachLine { line ->
    def p = line.split(' ', 4)
    if (p.length < 4) return
    if (p[0] == 'int[]') appStyleables[p[2]] = p[3]
    else appSymbols["${p[1]} ${p[2]}"] = p[3]
}
def parseIntList = { String s -> s.replaceAll(/[{}]/, '').split(',').collect { it.trim() }.findAll { it } }
def writtenPkgs = [] as Set
libs.each { l ->
    def rtxt = new File(l.dir, 'raw/R.txt')
    def mf = new File(l.dir, 'raw/AndroidManifest.xml')
    if (!rtxt.exists() || !mf.exists()) return
    def pkg = dbf.newDocumentBuilder().parse(mf).documentElement.getAttribute('package')
    if (!pkg || pkg in givenPkgs || !writtenPkgs.add(pkg)) return
    def byType = [:].withDefault { [] }
    def styleArrays = [:]   // name -> [values]
    def styleIdx = [:].withDefault { [:] }   // name -> index -> attrName
    def lastArray = null
    rtxt.eachLine { line ->
        def p = line.split(' ', 4)
        if (p.length < 4) return
        if (p[0] == 'int[]') { styleArrays[p[2]] = parseIntList(p[3]); lastArray = p[2] }
        else if (p[1] == 'styleable') {
            def nm = p[2]
            if (lastArray && nm.startsWith(lastArray + '_')) styleIdx[lastArray][p[3] as int] = nm.substring(lastArray.length() + 1)
        } else byType[p[1]] << p[2]
    }
    def sb = new StringBuilder("package $pkg;\n\npublic final class R {\n")
    byType.each { type, names ->
        sb << "  public static final class $type {\n"
        names.each { n -> sb << "    public static int $n = ${appSymbols["$type $n"] ?: '0'};\n" }
        sb << "  }\n"
    }
    if (styleArrays) {
        sb << "  public static final class styleable {\n"
        styleArrays.each { name, vals ->
            def pairs = []
            vals.eachWithIndex { v, i ->
                def an = styleIdx[name][i]
                if (an == null) return
                def value = an.startsWith('android_') ? Long.decode(v) : Long.decode(appSymbols["attr $an"] ?: '0')
                pairs << [an, value]
            }
            pairs.sort { a, b -> a[1] <=> b[1] }
            sb << "    public static final int[] $name = { ${pairs.collect { '0x' + Long.toHexString(it[1]) }.join(', ')} };\n"
            pairs.eachWithIndex { pr, i -> sb << "    public static int ${name}_${pr[0]} = $i;\n" }
        }
        sb << "  }\n"
    }
    sb << "}\n"
    def f = new File(rOut, pkg.replace('.', '/') + '/R.java'); f.parentFile.mkdirs(); f.setText(sb.toString(), 'UTF-8')
}
log.info("android: aapt ok, ${writtenPkgs.size()} library R classes")

// ---------- 5. Robolectric ----------
def trDir = new File(target, 'generated-test-resources/android')
def cfg = new File(trDir, 'com/android/tools/test_config.properties'); cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${manifest.path}
android_merged_resources=${resDir.path}
android_merged_assets=${assets.path}
android_resource_apk=${apk.path}
android_custom_package=${appPackage}
"""
def r = new org.apache.maven.model.Resource(); r.directory = trDir.path
project.addTestResource(r)
