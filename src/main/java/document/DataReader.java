package document;

/**
 * The field readers of StreamUtil under the name the Excel 97 encryption header reader uses.
 */
public class DataReader extends StreamUtil {
}
