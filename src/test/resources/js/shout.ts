interface Options { loud: boolean }

export function shout(text: string, options: Options): string {
  const out: string = options.loud ? text.toUpperCase() : text;
  return out;
}
