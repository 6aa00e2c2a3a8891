/*
 * Keeps one lazily created instance. getModel asks ProductManager for the current product on every
 * call, then scans the Model constants in declaration order for the one that names it. No result
 * is cached, so the answer follows whatever ProductManager reports.
 */
package com.ralvivan.iot.support.device;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.control.ProductManager.ProductModel;

/**
 * The terminal's model under the key listeners' names: hands on to the product that
 * {@link ProductManager} detects. Each {@link Model} names the {@link ProductModel} it stands for.
 * Four pairs are read from the names and the key tables, not stated by the code, and so uncertain:
 * S917V3Os90 (S917V3), S917V3Os90A (S917Os90), S917V9Os10A (S917V9_GMS), S917V9Os10B (S917V12).
 */
public final class DeviceInfo {

    /**
     * Created on the first getInstance call. That method is synchronized, so two threads never
     * create two instances.
     */
    private static DeviceInfo instance;

    /** The terminal models, each with the product it stands for. */
    public enum Model {
        Model308(ProductModel.ST308),
        Model907(ProductModel.ST907),
        Model917(ProductModel.ST917Os44WithSeiralportExpander),
        Model917A(ProductModel.ST917Os51WithSeiralportExpander),
        Model917B(ProductModel.ST917Os51WithoutSeiralportExpander),
        Model908(ProductModel.ST908Os44),
        Model908A(ProductModel.ST908Os51),
        Model927(ProductModel.ST927),
        Model907V60(ProductModel.ST907V60),
        Model908V2(ProductModel.ST908V20),
        S917Os81(ProductModel.S917Os81Qingdao),
        S917Os81B(ProductModel.S917Os81Qingdao_HaixinDevice),
        S917V3Os90(ProductModel.S917V3),
        S917V3Os90A(ProductModel.S917Os90),
        S917V6Os90(ProductModel.S917V6Update),
        S917V9Os10(ProductModel.S917V9),
        S917V9Os10A(ProductModel.S917V9_GMS),
        S917V9Os10B(ProductModel.S917V12);

        private final ProductModel product;

        Model(ProductModel product) {
            this.product = product;
        }
    }

    private DeviceInfo() {
    }

    /** The one DeviceInfo. */
    public static synchronized DeviceInfo getInstance() {
        if (instance == null)
            instance = new DeviceInfo();
        return instance;
    }

    /** The model of the product ProductManager detects (which refuses an unknown terminal). */
    public Model getModel() {
        ProductModel product = ProductManager.getInstance().getProduct();
        for (Model model : Model.values()) {
            // Enum constants are singletons, so == suffices. If two Models named one product, the
            // earlier one would win.
            if (model.product == product)
                return model;
        }
        // Reached only when a ProductModel has no Model. AssertionError is an Error, so catch
        // (Exception) does not stop it.
        throw new AssertionError(product);
    }
}
