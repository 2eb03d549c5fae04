const hello = (name) => `hello ${name}`;

class Greeter {
  constructor(name) {
    this.name = name;
  }

  greet() {
    let text = hello(this.name);
    return text;
  }
}

function run() {
  return new Greeter('x').greet();
}

async function load(url, { retries = 1, ...rest } = {}) {
  const data = await fetch(url, { ...rest });
  return data?.body ?? [...(rest.items || [])];
}
module.exports = { run, load };
