/*
 * Holds a helper object and names three model directories, each filling one word into the same
 * pattern, so the base one becomes com.google.mlkit.base.models, and likewise for translate and
 * custom.
 */
package model.storage;

import com.google.android.gms.common.internal.GmsLogger;
import com.google.mlkit.common.sdkinternal.g_2;

/**
 * 模型存储目录相关的帮助类。
 */
public class ModelFileHelper {

  private static final GmsLogger logger =
      new GmsLogger("ModelFileHelper", "");

  private final g_2 mlkitHelper;

  // 基础模型的文件目录.
  static final String BASE_MODELS_DIR =
      String.format("com.google.mlkit.%s.models", "base");

  // 翻译模型的文件目录.
  public static final String TRANSLATE_MODELS_DIR =
      String.format("com.google.mlkit.%s.models", "translate");

  // 自定义模型的文件目录.
  public static final String CUSTOM_MODELS_DIR =
      String.format("com.google.mlkit.%s.models", "custom");

  /**
   * 给定一个 MlKit 的帮助对象。
   */
  public ModelFileHelper(g_2 mlkitHelper) {
    this.mlkitHelper = mlkitHelper;
  }
}
