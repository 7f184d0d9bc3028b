/*
 * Stand-in for the device's OpenGL ES 1.0 driver (GL10). Robolectric gives the GL view no surface,
 * so the host plays the GL thread with this recorder: it hands out texture names, draws nothing,
 * and remembers what each frame drew (the bound texture of each draw call and, for the bitmap
 * font, the glyph cells read back from the texture coordinates).
 */
package com.talveza.deflecticon.host;

import com.talveza.deflecticon.R;
import com.talveza.deflecticon.screens.FontAtlas;
import com.talveza.deflecticon.screens.TextureManager;
import com.talveza.deflecticon.screens.TextureRegion;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * Every GL10 call lands in invoke, which acts only on texture generation, binding,
 * texture-coordinate pointers and element draws. Unlike a real driver, any call that returns a
 * value gets false, 0, 0f or null, so glGetError always reads 0 and glGetString gives null.
 */
public final class GlRecorder implements InvocationHandler {

  private static final String GLYPHS = " abcdefghijklmnopqrstuvwxyz0123456789,.!?:%-@/";

  public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
      new Class<?>[] { GL10.class }, this);

  private int nextTexture = 1;
  private int boundTexture;
  private FloatBuffer texCoords;
  private final Map<Integer, String> imageNames = new HashMap<>();
  private List<String> images = new ArrayList<>();
  private List<String> texts = new ArrayList<>();

  /** Starts a new frame's record. */
  public void newFrame() {
    images = new ArrayList<>();
    texts = new ArrayList<>();
  }

  /** Resource names of the images drawn in the last frame, in drawing order. */
  public List<String> images() {
    return images;
  }

  /** The texts drawn in the last frame, in drawing order. */
  public List<String> texts() {
    return texts;
  }

  /** Learns which texture holds which drawable, once TextureManager has loaded them. */
  public void nameTextures() throws IllegalAccessException {
    imageNames.clear();
    for (Field field : R.drawable.class.getFields()) {
      TextureRegion region = TextureManager.getRegion(field.getInt(null));
      if (region != null) {
        imageNames.put(region.textureId, field.getName());
      }
    }
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) {
    switch (method.getName()) {
      case "glGenTextures":
        int[] names = (int[]) args[1];
        for (int i = 0; i < (Integer) args[0]; i++) {
          // Names count up from 1 across the whole run and are never handed out again, because
          // glDeleteTextures is ignored. A driver may reuse deleted names.
          names[(Integer) args[2] + i] = nextTexture++;
        }
        break;
      case "glBindTexture":
        boundTexture = (Integer) args[1];
        break;
      case "glTexCoordPointer":
        texCoords = (FloatBuffer) args[3];
        break;
      case "glDrawElements":
        recordDraw((Integer) args[1]);
        break;
      default:
        break;
    }
    Class<?> type = method.getReturnType();
    if (type == boolean.class) {
      return false;
    } else if (type == int.class) {
      return 0;
    } else if (type == float.class) {
      return 0f;
    }
    return null;
  }

  private void recordDraw(int count) {
    FontAtlas font = TextureManager.getFontAtlas();
    if (font != null && boundTexture == font.textureId) {
      texts.add(readText(font, count / 4));
    } else {
      String name = imageNames.get(boundTexture);
      images.add(name != null ? name : "texture" + boundTexture);
    }
  }

  /** Each glyph quad's first corner holds its cell's left edge and top row (see AtlasGrid). */
  private String readText(FontAtlas font, int glyphs) {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < glyphs; i++) {
      float u = texCoords.get(i * 8);
      float v = texCoords.get(i * 8 + 3);
      int cell = (int) (v / font.cellV) * font.columns + (int) (u / font.cellU);
      text.append(cell < GLYPHS.length() ? GLYPHS.charAt(cell) : '?');
    }
    return text.toString().trim();
  }
}
