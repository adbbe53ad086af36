// Unpacks AARs onto the class path, links resources with aapt v1, writes R classes and BuildConfig, Robolectric's test_config and the JNI stand-in.
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir, tgt = new File(project.build.directory), pkg = project.properties['app.package']
def FW = '/usr/share/android-framework-res/framework-res.apk'
def f = { String p -> new File(base, p) }
def run = { List c -> def p = c*.toString().execute(), o = new StringBuilder(); p.waitForProcessOutput(o, o)
  if (p.exitValue()) throw new RuntimeException("${c[0]} failed:\n$o"); o.toString() }
def unzip = { File z, File to -> new ZipFile(z).withCloseable { zf -> zf.entries().each { e -> def o = new File(to, e.name)
  if (e.directory) o.mkdirs() else { o.parentFile.mkdirs(); o.withOutputStream { it << zf.getInputStream(e) } } } } }
def files = { File d, t = groovy.io.FileType.FILES -> def l = []; if (d.isDirectory()) d.eachFileRecurse(t) { l << it }; l }

['stubs/main/java'].each { if (f(it).isDirectory()) project.addCompileSourceRoot(f(it).path) }
['stubs/host/java'].each { if (f(it).isDirectory()) project.addTestCompileSourceRoot(f(it).path) }
def gen = new File(tgt, 'generated-sources/r')
project.addCompileSourceRoot(gen.path)

def known = null, removed = [:]
def fix = { File res -> // aapt v1 against API 29 rejects parts of newer resources
  known = known ?: run(['aapt', 'dump', 'resources', FW]).findAll(/android:attr\/(\w+):/) { it[1] } as Set
  res.listFiles()?.findAll { (it.name =~ /-v(\d+)/).with { m -> m.find() && (m.group(1) as int) > 29 } }*.deleteDir()
  def xml = files(res).findAll { it.name.endsWith('.xml') && !it.parentFile.name.startsWith('raw') }, macros = [:]
  xml.findAll { it.parentFile.name.startsWith('values') }.each { x -> def t = x.text
    t = t.replaceAll(/(?s)<macro name="(\w+)">(.*?)<\/macro>/) { macros[it[1]] = it[2].trim(); '' }
    t = t.replaceAll(/<id (name="[^"]*")\s*\/>/, '<item type="id" $1/>')
      .replaceAll(/<dimen (name="[^"]*")>([^<]*%)<\/dimen>/, '<item type="dimen" $1 format="fraction">$2</item>')
      .replaceAll(/(?s)<item name="android:(\w+)"[^>]*>.*?<\/item>/) { it[1] in known ? it[0] : '' }
      .replaceAll(/(?s)<declare-styleable name="(\w+)"[^>]*>.*?<\/declare-styleable>/) { s ->
        s[0].replaceAll(/<attr\s[^>]*name="android:(\w+)"[^>]*\/>/) { a ->
          if (a[1] in known) return "<attr name=\"android:${a[1]}\"/>"
          removed.get(s[1], [] as Set) << a[1]; '' } }
    x.text = t }
  def mac = { String v -> while (v.startsWith('@macro/')) v = macros[v - '@macro/']; v }
  xml.each { x -> def t = x.text.replaceAll(/@macro\/(\w+)/) { mac(it[0]) }.replace('@navigation/', '@xml/')
    if (!x.parentFile.name.startsWith('values'))
      t = t.replace('"@id/', '"@+id/').replaceAll(/\sandroid:(\w+)="[^"]*"/) { it[1] in known ? it[0] : '' }
    x.text = t } }

def handler = new DefaultArtifactHandler('jar'); handler.addedToClasspath = true
def aars = project.artifacts.findAll { it.type == 'aar' }.collect { a ->
  def d = new File(tgt, "aar/${a.groupId}-${a.artifactId}-${a.version}")
  if (!d.exists()) { def tmp = new File("${d}.tmp"); tmp.deleteDir(); unzip(a.file, tmp); fix(new File(tmp, 'res'))
    def libs = new File(tmp, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }
    if (libs) ([new File(tmp, 'classes.jar')] + libs).each { unzip(it, new File(tmp, 'classes')) }
    tmp.renameTo(d) }
  a.file = [new File(d, 'classes'), new File(d, 'classes.jar')].find { it.exists() }; a.artifactHandler = handler
  d }

def nat = f('stubs/native').listFiles()?.findAll { it.name.endsWith('.c') }
if (nat) { def jh = new File(System.getProperty('java.home')), inc = [jh, jh.parentFile].collect { new File(it, 'include') }.find { it.isDirectory() }
  nat.each { c -> def so = new File(tgt, "native/lib${c.name - '.c'}.so")
    if (so.lastModified() < c.lastModified()) { so.parentFile.mkdirs(); run(['gcc', '-shared', '-fPIC', '-O2', '-I', inc, '-I', "$inc/linux", '-o', so, c]) } } }

def out = new File(tgt, 'aapt'), ap = new File(out, 'resources.ap_'), man = new File(tgt, 'AndroidManifest.xml')
def res = f('src/main/res'), assets = f('src/main/assets')
def tc = new File(tgt, 'test-classes/com/android/tools/test_config.properties'); tc.parentFile.mkdirs()
tc.text = "android_merged_manifest=$man.absolutePath\nandroid_resource_apk=$ap.absolutePath\nandroid_custom_package=$pkg\n" +
  (assets.isDirectory() ? "android_merged_assets=$assets.absolutePath\n" : '')
def inputs = [res, assets].collectMany { files(it, groovy.io.FileType.ANY) } + [res, assets, f('src/main/AndroidManifest.xml'), f('pom.xml'), f('buildsrc/Prepare.groovy')]
if (ap.exists() && inputs.every { it.lastModified() < ap.lastModified() }) return

def m = f('src/main/AndroidManifest.xml').text
if (!(m =~ /<manifest[^>]*\spackage=/)) m = m.replaceFirst(/<manifest\b/, "<manifest package=\"$pkg\"")
if (!m.contains('<uses-sdk')) m = m.replaceFirst(/(<manifest[^>]*>)/, "\$1<uses-sdk android:minSdkVersion=\"${project.properties['sdk.min']}\" android:targetSdkVersion=\"${project.properties['sdk.target']}\"/>")
man.text = m
def stage = new File(tgt, 'res'); stage.deleteDir()
files(res).each { s -> def d = new File(stage, (res.toPath().relativize(s.toPath()) as String).replaceAll(/^navigation/, 'xml')); d.parentFile.mkdirs(); d.bytes = s.bytes }
stage.mkdirs(); fix(stage)
out.deleteDir(); out.mkdirs()
def am = new File(out, 'AndroidManifest.xml'); am.text = m.replaceAll(/\sandroid:(\w+)="[^"]*"/) { it[1] in known ? it[0] : '' }
run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '--min-sdk-version', project.properties['sdk.min'],
     '--target-sdk-version', project.properties['sdk.target'], '-M', am, '-I', FW, '-J', out, '--output-text-symbols', out, '-F', ap, '-S', stage] +
    aars.collectMany { new File(it, 'res').isDirectory() ? ['-S', new File(it, 'res')] : [] } + (assets.isDirectory() ? ['-A', assets] : []))

def sym = [:], kids = [:], cur = null, libs = [:]
new File(out, 'R.txt').eachLine { l -> def (jt, t, n, v) = l.split(' ', 4)
  sym.computeIfAbsent(t) { [:] }[n] = [jt, v]; if (jt == 'int[]') kids[cur = n] = [] else if (t == 'styleable') kids[cur] << n }
aars.each { d -> def rt = new File(d, 'R.txt'); if (!rt.exists()) return
  def lp = (new File(d, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1], s = null
  rt.eachLine { l -> def (jt, t, n) = l.split(' ')
    if (jt == 'int[]') s = n else if (t == 'styleable' && !sym[t]?.get(n) && n.startsWith("${s}_android_")) removed.computeIfAbsent(s) { [] as Set } << n - "${s}_android_"
    libs.computeIfAbsent(lp) { [] } << [t, n] } }
if (removed) { def R = new URLClassLoader([project.artifacts.find { it.artifactId == 'android-all' }.file.toURI().toURL()] as URL[], (ClassLoader) null).loadClass('android.R$attr')
  removed.each { s, names -> def e = sym.styleable[s]; if (!e) return
    def old = e[1].findAll(/0x\w+/).collect { Long.decode(it) }, add = names.collectEntries { [it, R.getField(it).getLong(null)] }
    def ids = (old + add.values()).sort()
    kids[s].each { k -> def v = sym.styleable[k]; v[1] = ids.indexOf(old[v[1] as int]) as String }
    add.each { n, id -> sym.styleable["${s}_android_$n"] = ['int', ids.indexOf(id) as String] }
    e[1] = '{ ' + ids.collect { String.format('0x%08x', it) }.join(', ') + ' }' } }
def navs = files(res).findAll { it.parentFile.name.startsWith('navigation') }.collect { it.name.replaceAll(/\..*/, '') }
navs.each { n -> if (sym.xml?.get(n)) sym.computeIfAbsent('navigation') { [:] }[n] = sym.xml[n] }

gen.deleteDir()
def writeR = { String p, Map types, String mod -> def j = new File(gen, p.replace('.', '/') + '/R.java'); j.parentFile.mkdirs()
  j.text = "package $p;\npublic final class R {\n" + types.collect { t, e -> "public static final class $t {\n" +
    e.collect { n, v -> "public static $mod${v[0]} $n = ${v[1]};\n" }.join('') + "}\n" }.join('') + "}\n" }
writeR(pkg, sym, 'final ')
libs.each { lp, l -> if (lp != pkg) writeR(lp, l.findAll { sym[it[0]]?.get(it[1]) }.groupBy { it[0] }.collectEntries { t, e -> [t, e.collectEntries { [it[1], sym[t][it[1]]] }] }, '') }
new File(gen, pkg.replace('.', '/') + '/BuildConfig.java').text = "package $pkg;\npublic final class BuildConfig {\npublic static final boolean DEBUG = true;\n}\n"
