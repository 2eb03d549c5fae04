// Usage: node javaScriptParser.js <file>
// Transpiles a JavaScript or TypeScript file to ES5 and writes, beside it,
// <file without extension>_transpiled.js and <file without extension>_transpiled.map, the map being
// the JSON array of the source map's entries ({generatedLine, originalLine, ...}).
// A file Babel cannot parse is written unchanged with a line-for-line map, so the Java parsers
// still read it and record its syntax errors.
'use strict';

const fs = require('fs');
const babel = require('@babel/core');
const { SourceMapConsumer } = require('source-map');

const file = process.argv[2];
if (!file) {
  console.error('usage: node javaScriptParser.js <file>');
  process.exit(2);
}
const code = fs.readFileSync(file, 'utf8');
const dot = file.lastIndexOf('.');
const base = dot > 0 ? file.substring(0, dot) : file;

let output;
let mappings;
try {
  const result = babel.transformSync(code, {
    filename: file,
    babelrc: false,
    configFile: false,
    sourceType: 'unambiguous',
    sourceMaps: true,
    presets: [
      [require.resolve('@babel/preset-env'), { ignoreBrowserslistConfig: true }],
      require.resolve('@babel/preset-typescript'),
    ],
  });
  output = result.code;
  mappings = [];
  new SourceMapConsumer(result.map).eachMapping((m) => mappings.push(m));
} catch (e) {
  console.error(`${file}: not transpiled, copied as is: ${e.message}`);
  output = code;
  mappings = code.split('\n').map((line, i) => ({ generatedLine: i + 1, generatedColumn: 0, originalLine: i + 1, originalColumn: 0 }));
}
fs.writeFileSync(`${base}_transpiled.js`, output);
fs.writeFileSync(`${base}_transpiled.map`, JSON.stringify(mappings));
