package lorlerix.analysis.rhino.babel.parser.gson;

/**
 * One entry of a "_transpiled.map" file: a line of the transpiled code and the line of the
 * original source it came from. Either line may be missing, and then reads as null.
 */
public class Mapping {
  private Integer generatedLine;
  private Integer originalLine;

  public Integer getGeneratedLine() {
    return generatedLine;
  }

  public Integer getOriginalLine() {
    return originalLine;
  }
}
