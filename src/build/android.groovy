// Android build steps that Maven has no plugin for here, run by gmavenplus in generate-sources:
// each resolved AAR is unpacked and its classes.jar put on the class paths, Debian's aapt makes R
// for this SDK and the libraries, and Robolectric is told where the manifest and resources are.
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import org.apache.maven.artifact.handler.DefaultArtifactHandler

File base = project.basedir
File target = new File(project.build.directory)
File manifest = new File(base, 'src/main/AndroidManifest.xml')

DefaultArtifactHandler classesJar = new DefaultArtifactHandler('aar')
classesJar.addedToClasspath = true

List<File> resDirs = []
Set<String> packages = new LinkedHashSet<>()
project.artifacts.findAll { it.type == 'aar' }.each { artifact ->
    File dir = new File(target, "aar/${artifact.groupId}/${artifact.artifactId}-${artifact.version}")
    if (!dir.exists()) {
        ZipFile zip = new ZipFile(artifact.file)
        zip.entries().findAll { !it.directory && (it.name == 'classes.jar' || it.name == 'AndroidManifest.xml' || it.name.startsWith('res/')) }.each { entry ->
            File out = new File(dir, entry.name)
            out.parentFile.mkdirs()
            out.bytes = zip.getInputStream(entry).bytes
        }
        zip.close()
    }
    artifact.file = new File(dir, 'classes.jar')
    artifact.artifactHandler = classesJar
    // androidx resources clash with the support library's; only their classes are needed
    File res = new File(dir, 'res')
    if (!artifact.groupId.startsWith('androidx.') && res.directory) {
        resDirs << res
        packages << DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(dir, 'AndroidManifest.xml')).documentElement.getAttribute('package')
    }
}

File gen = new File(target, 'generated-sources/r')
File resources = new File(target, 'resources.ap_')
gen.mkdirs()
List<String> aapt = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
        '-M', manifest.path, '-I', '/usr/share/android-framework-res/framework-res.apk',
        '-J', gen.path, '-F', resources.path, '-S', new File(base, 'src/main/res').path]
resDirs.each { aapt += ['-S', it.path] }
aapt += ['--extra-packages', packages.join(':')]
Process process = aapt.execute()
process.consumeProcessOutput(System.out, System.err)
if (process.waitFor() != 0) {
    throw new IllegalStateException('aapt failed')
}

project.addCompileSourceRoot(gen.path)
project.addCompileSourceRoot(new File(base, 'stubs/support-v13').path)
project.addTestCompileSourceRoot(new File(base, 'stubs/java').path)
project.addTestCompileSourceRoot(new File(base, 'example').path)

File config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest.path}\n" +
        "android_resource_apk=${resources.path}\n" +
        "android_custom_package=vn.prilerex.sdk\n"
