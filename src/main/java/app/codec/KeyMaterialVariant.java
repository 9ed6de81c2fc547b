package app.codec;

/**
 * The key material that may hold the built-in key, which KeyMaterial refuses to every other kind.
 */
public abstract class KeyMaterialVariant extends KeyMaterial {
}
