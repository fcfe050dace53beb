#!/usr/bin/env python3
"""Recomputes the compiler's <excludes>: drops first-commit files that javac rejects until the rest
compiles, then writes the list into pom.xml and README.md. Files that README already leaves out
for another reason than "does not compile yet" stay out. Run from the project's root:
python3 .ci/excludes.py   (needs mvn and javac)."""
import glob, os, re, subprocess, sys, tempfile

ROOT = os.getcwd()
PENDING = "does not compile yet"
readme = open("README.md").read()
kept_out = {m.group(1): m.group(2) for m in re.finditer(r"^- `([^`]+)`: (.*)$", readme, re.M)
            if m.group(2) != PENDING}
work = tempfile.mkdtemp()
cp_file = os.path.join(work, "cp.txt")
subprocess.run(["mvn", "-B", "-q", "dependency:build-classpath", "-Dmdep.outputFile=" + cp_file],
               check=True, stdout=subprocess.DEVNULL)
lombok = [p for p in open(cp_file).read().split(os.pathsep) if "lombok" in p]
files = sorted(glob.glob("*/src/main/java/**/*.java", recursive=True))
included = [f for f in files if f not in kept_out]
excluded = []
new_code = ("017_torneno/", "stubs/")
while True:
    listing = os.path.join(work, "files.txt")
    open(listing, "w").write("\n".join(included))
    out = os.path.join(work, "classes")
    subprocess.run(["rm", "-rf", out])
    res = subprocess.run(["javac", "-J-Xmx3g", "--release", "17", "-encoding", "UTF-8", "-nowarn",
                          "-Xmaxerrs", "100000", "-d", out, "-cp", open(cp_file).read().strip(),
                          "-processorpath", os.pathsep.join(lombok), "@" + listing],
                         capture_output=True, text=True)
    bad = sorted({m.group(1) for m in re.finditer(r"^(\S+\.java):\d+: error", res.stderr, re.M)})
    if res.returncode == 0 or not bad:
        if res.returncode != 0:
            sys.exit("javac failed without naming a file:\n" + res.stderr[:3000])
        break
    broken_new = [f for f in bad if f.startswith(new_code)]
    if broken_new and set(broken_new) == set(bad):
        # new code whose own errors do not come from a left-out first-commit file
        print("new code that does not compile:\n  " + "\n  ".join(broken_new), file=sys.stderr)
        print(res.stderr[:5000], file=sys.stderr)
        sys.exit(1)
    excluded += bad
    included = [f for f in included if f not in bad]
    print(f"left out {len(bad)} more", file=sys.stderr)

waiting = sorted(f for f in excluded if f.startswith(new_code))
excluded = [f for f in excluded if not f.startswith(new_code)]
everything = sorted(set(excluded) | set(kept_out))
pom = open("pom.xml").read()
block = "".join(f"            <exclude>{f}</exclude>\n" for f in everything + waiting)
pom = re.sub(r"(<!-- EXCLUDES-BEGIN -->\n).*?(<!-- EXCLUDES-END -->)", lambda m: m.group(1) + block + m.group(2), pom, flags=re.S)
open("pom.xml", "w").write(pom)
lines = "".join(f"- `{f}`: {kept_out.get(f, PENDING)}\n" for f in everything)
readme = re.sub(r"(<!-- LEFT-OUT-BEGIN -->\n).*?(<!-- LEFT-OUT-END -->)", lambda m: m.group(1) + lines + m.group(2), readme, flags=re.S)
lines = "".join(f"- `{f}`\n" for f in waiting)
readme = re.sub(r"(<!-- WAITING-BEGIN -->\n).*?(<!-- WAITING-END -->)", lambda m: m.group(1) + lines + m.group(2), readme, flags=re.S)
open("README.md", "w").write(readme)
print(f"in the build: {len([f for f in included if not f.startswith(new_code)])} first-commit files; left out: {len(everything)}; new files waiting: {len(waiting)}")
