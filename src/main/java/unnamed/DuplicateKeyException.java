package unnamed;

/**
 * 数据重复
 */
public class DuplicateKeyException extends RuntimeException {
}
