/*
 * Detects which hardware product the SDK is running on from Android system properties and keeps
 * one process-wide manager holding the matching control object. getInstance or tryInit runs
 * detectProduct once; the private constructor maps the detected ProductModel to a concrete control
 * class stored in a static field. Callers then reach peripherals through getDriverSet or
 * getDriver, both of which delegate to that object. The nested abstract classes define the
 * per-peripheral driver contracts and their mode and model selections, and each id-bearing enum
 * rejects duplicate ids when its class is initialised.
 */
package com.ralvivan.iot.support.control;

import android.os.Build;
import android.text.TextUtils;

import com.ralvivan.iot.common.config.types.ConfigTypes.Identified;
import com.ralvivan.iot.support.f.board.Msm8953Ctl;
import com.ralvivan.iot.support.product.haixin.HaixinDeviceControl;
import com.ralvivan.iot.support.product.os90.Os90Control;
import com.ralvivan.iot.support.f.peripheral.PlatformPowerControl;
import com.ralvivan.iot.support.f.pin.Sdm8953Ctl;
import com.ralvivan.iot.support.product.qingdao.Os81QingdaoControl;
import com.ralvivan.iot.support.control.device.PowerController;
import com.ralvivan.iot.support.handle.Sdm450Control;
import com.ralvivan.iot.support.device.peripheral.PowerPinModule;
import com.ralvivan.iot.support.handle2.Sdm450SystemCtl;
import com.ralvivan.iot.support.device.st917.St917SystemControl;
import com.ralvivan.iot.support.function.control.Msm8916SystemCtl;
import com.ralvivan.iot.support.power.function.SystemControl;
import com.ralvivan.iot.support.shell.Checks;
import com.ralvivan.iot.support.shell.Console;
import com.ralvivan.iot.support.shell.SystemProps;
import com.ralvivan.support.util.SerialPort;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * 产品
 */
public class ProductManager {
    /**
     * The tag is SystemOper, not the class name.
     */
    public static final String TAG = "SystemOper";

    /**
     * Peripheral kinds that a driver reports in the sets returned by getCapabilities and by each
     * driver's fetchCapabilities.
     */
    public enum Capability {
        Barcode,
        FingerPrint,
        Lf,
        Uhf,
        FarIr,
        LaserIrMeter,
        Printer,
        Rs485,
        InfraredThermometer,
        HfB,
        LaserRanging,
        SamCard,
        SecurityUnit,
        Idcard
    }

    /**
     * Although this is an instance method, it reads the static driver field that the constructor
     * fills in, so it reflects whichever product was detected first.
     */
    public Set<Capability> getCapabilities(final Capability capability) {
        return driver.getCapabilities(capability);
    }


    /**
     * 产品的类型
     */
    public enum ProductModel {
        ST308,
        ST907,
        ST917Os44WithSeiralportExpander,
        ST908Os44,
        ST917Os51WithSeiralportExpander,
        ST917Os51WithoutSeiralportExpander,
        ST927,
        ST908Os51,
        ST907V60,
        ST908V20,
        S917Os90,
        S917Os81Qingdao,
        S917Os81Qingdao_HaixinDevice,
        S917V3,
        S917V6Update,
        S917V9,
        S917V9_GMS,
        S917V12
    }

    /**
     * Each state carries a numeric id, counting down from NoDial 3 to DialSuc 1.
     */
    public enum DialState {
        NoDial(3),
        Dialing(2),
        DialSuc(1);

        private final int id;

        DialState(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Reverses getId for 1, 2 and 3; any other id, such as 0, gives null, so callers must
         * handle a missing state.
         */
        static DialState fromId(int id) {
            switch (id) {
                case 1:
                    return DialSuc;
                case 2:
                    return Dialing;
                case 3:
                    return NoDial;
                default:
                    return null;
            }
        }
    }

    /**
     * 对外的接口方法列表
     */
    public static abstract class DriverSet {


        /**
         * Operations shared by every driver contract below; being private, it can only be extended
         * from within this top-level class, so outside code extends the public driver classes
         * instead.
         */
        private static abstract class BaseDriver {
            public abstract Set<Capability> fetchCapabilities();

            public abstract void closeDevice();

            public abstract boolean isPowered();
        }


        /**
         * 串口
         */
        public static abstract class SerialDriver extends BaseDriver {


            public abstract SerialPort.Descriptor getPort();

            public abstract void open();

            public abstract void close();

            public abstract SerialConfig getConfig();

            /**
             * Ids are 0, 1 and -1, so negative ids are allowed; the build-out default has the -1.
             */
            public static enum SerialBuildMode implements Identified {
                DefaultAsBuildIn(0),
                JacketAsFarIrWithRs485(1),
                DefaultAsBuildOut(-1);

                private final int modeId;

                private SerialBuildMode(int id) {
                    this.modeId = id;
                }

                @Override
                public final int getId() {
                    return this.modeId;
                }

                /**
                 * Filled once by the static block that follows, keyed by getId.
                 */
                static private final HashMap<Integer, SerialBuildMode> modeById = new HashMap<Integer, SerialBuildMode>();

                static {
                    // Runs at class initialisation; a second constant with an id already in the
                    // map throws AssertionError, so the enum class cannot load at all until the
                    // ids are made unique again.
                    for (SerialBuildMode m : SerialBuildMode.values()) {
                        if (modeById.get(m.getId()) != null) throw new AssertionError("ID相同的配置被引入");
                        modeById.put(m.getId(), m);
                    }
                }
            }

            public static abstract class SerialConfig {

                public abstract SerialModeSelection getModeSelection();

                public static abstract class SerialModeSelection {

                    public abstract SerialBuildMode getMode();

                    public abstract void setMode(final SerialBuildMode mode) throws IOException;

                    public abstract boolean isAvailable();
                }


            }
        }

        /**
         * Despite its name this accessor returns a SerialDriver, and like the other accessors it
         * throws unless overridden.
         */
        public SerialDriver getConfig() {
            throw new IllegalAccessError();
        }


        /**
         * Same open/close and port contract as SerialDriver, but its config selects a hardware
         * model from a set returned by getModels instead of a build mode.
         */
        public static abstract class ExpanderDriver extends BaseDriver {
            public ExpanderDriver() {
            }


            public abstract SerialPort.Descriptor getPort();

            public abstract void open();

            public abstract void close();


            public abstract ExpanderConfig getConfig();

            public static abstract class ExpanderConfig {

                public abstract ExpanderSelection getSelection();

                public static abstract class ExpanderSelection {

                    public abstract ExpanderModel getModel();

                    public abstract void setModel(final ExpanderModel model) throws IOException;

                    public abstract boolean isAvailable();

                    public abstract Set<ExpanderModel> getModels();

                }
            }

            /**
             * Model ids 0 to 3 are contiguous; any new model needs an id outside that range to
             * pass the duplicate check.
             */
            public static enum ExpanderModel implements Identified {
                ModelB_Zhiang_USB_LD8800M(0),
                ModelC_FBI(1),
                ModelD_DiAnJie_TLK1NC02(2),
                ModelE_Zhiang_USB_A360(3);

                private final int modelId;

                private ExpanderModel(int id) {
                    this.modelId = id;
                }

                @Override
                public final int getId() {
                    return this.modelId;
                }

                static private final HashMap<Integer, ExpanderModel> modelById = new HashMap<Integer, ExpanderModel>();

                static {
                    for (ExpanderModel p : ExpanderModel.values()) {
                        if (modelById.get(p.getId()) != null) throw new AssertionError("ID相同的配置被引入");
                        modelById.put(p.getId(), p);
                    }
                }
            }

        }

        public ExpanderDriver getExpanderDriver() {
            throw new IllegalAccessError();
        }


        /**
         * Minimal contract: only a port descriptor plus open and close, with no config object.
         */
        public static abstract class FarIrDriver extends BaseDriver {
            public FarIrDriver() {
            }


            public abstract SerialPort.Descriptor getPort();

            public abstract void open();

            public abstract void close();


        }

        public FarIrDriver getFarIrDriver() {
            throw new IllegalAccessError();
        }

        /**
         * RS485
         */
        public static abstract class Rs485Driver extends BaseDriver {
            public Rs485Driver() {
            }


            public abstract String getPortName();

            public abstract void open();

            public abstract void close();


            public abstract Rs485Config getConfig();

            public static abstract class Rs485Config {

                public abstract Rs485ModeSelection getModeSelection();

                public static abstract class Rs485ModeSelection {

                    public abstract Rs485BuildMode getMode();

                    public abstract void setMode(final Rs485BuildMode mode) throws IOException;

                    public abstract boolean isAvailable();
                }
            }

            /**
             * Its JacketAsFarIrWithRs485 has id 1, the same as SerialBuildMode's constant of that
             * name; this is allowed because each enum checks ids only against its own map.
             */
            public static enum Rs485BuildMode implements Identified {
                DefaultAsNon(0),
                JacketAsFarIrWithRs485(1);

                private final int modeId;

                private Rs485BuildMode(int id) {
                    this.modeId = id;
                }

                @Override
                public final int getId() {
                    return this.modeId;
                }

                static private final HashMap<Integer, Rs485BuildMode> modeById = new HashMap<Integer, Rs485BuildMode>();

                static {
                    for (Rs485BuildMode p : Rs485BuildMode.values()) {
                        if (modeById.get(p.getId()) != null) throw new AssertionError("ID相同的配置被引入");
                        modeById.put(p.getId(), p);
                    }
                }
            }
        }

        public Rs485Driver getRs485Driver() {
            throw new IllegalAccessError();
        }

        /**
         * 红外测温
         */
        public static abstract class ThermometerDriver extends BaseDriver {
            public ThermometerDriver() {
            }


            public abstract String getPortName();

            public abstract void open();

            public abstract void close();


            public abstract ThermometerConfig getConfig();

            public static abstract class ThermometerConfig {

                public abstract ThermometerModeSelection getModeSelection();

                public static abstract class ThermometerModeSelection {

                    public abstract ThermometerBuildMode getMode();

                    public abstract void setMode(final ThermometerBuildMode mode) throws IOException;

                    public abstract boolean isAvailable();
                }
            }

            /**
             * With a single constant at id 0, the duplicate check can only fail once a second
             * constant is added.
             */
            public static enum ThermometerBuildMode implements Identified {
                DefaultAsJacketAsInfraredThermometerInRs485Place(0);

                private final int modeId;

                private ThermometerBuildMode(int id) {
                    this.modeId = id;
                }

                @Override
                public final int getId() {
                    return this.modeId;
                }

                static private final HashMap<Integer, ThermometerBuildMode> modeById = new HashMap<Integer, ThermometerBuildMode>();

                static {
                    for (ThermometerBuildMode p : ThermometerBuildMode.values()) {
                        if (modeById.get(p.getId()) != null) throw new AssertionError("ID相同的配置被引入");
                        modeById.put(p.getId(), p);
                    }
                }
            }
        }

        public ThermometerDriver getThermometerDriver() {
            throw new IllegalAccessError();
        }


        /**
         * 标签
         */
        public static abstract class RfidDriver extends BaseDriver {
            public RfidDriver() {
            }


            public abstract void open();

            public abstract void close();

            public abstract String getPortName();

            public abstract RfidConfig getConfig();

            /**
             * Holds two independent selections, the build mode and the module model, each
             * readable, settable with a possible IOException, and listing its allowed values.
             */
            public static abstract class RfidConfig {

                public abstract RfidModeSelection getModeSelection();

                public abstract RfidCapabilitySelection getCapabilitySelection();

                public static abstract class RfidModeSelection {

                    public abstract RfidBuildMode getMode();

                    public abstract void setMode(final RfidBuildMode mode) throws IOException;

                    public abstract boolean isAvailable();

                    public abstract Set<RfidBuildMode> getModes();
                }


                public static abstract class RfidCapabilitySelection {

                    public abstract RfidModel getCapability();

                    public abstract void setCapability(final RfidModel m) throws IOException;

                    public abstract boolean isAvailable();

                    public abstract Set<RfidModel> getCapabilities();
                }

            }

            /**
             * Here id 0 is the build-out default, while UhfBuildMode and BuildMode give id 0 to
             * build-in; ids are only comparable within one enum.
             */
            public static enum RfidBuildMode implements Identified {
                DefaultAsBuildOut(0),
                BuildIn(1);

                private final int modeId;

                private RfidBuildMode(final int id) {
                    this.modeId = id;
                }

                @Override
                public final int getId() {
                    return modeId;
                }

                static private final HashMap<Integer, RfidBuildMode> modeById = new HashMap<Integer, RfidBuildMode>();

                static {
                    for (final RfidBuildMode m : RfidBuildMode.values()) {
                        if (modeById.get(m.getId()) != null) throw new AssertionError();
                        modeById.put(m.getId(), m);
                    }
                }
            }

            /**
             * Ids need not be contiguous: the run goes 0 to 6, then 8 and 9, with no model at 7;
             * the unknown default holds 0.
             */
            public static enum RfidModel implements Identified {
                DefaultAsUnknown(0),
                RMU900Plus(1),
                Rlm300(2),
                HikRfm101(3),
                M500(4),
                M2600(5),
                St001(6),
                NANO(8),
                Rlm600(9);

                private final int modelId;

                private RfidModel(final int id) {
                    this.modelId = id;
                }

                @Override
                public final int getId() {
                    return modelId;
                }

                static private final HashMap<Integer, RfidModel> modelById = new HashMap<Integer, RfidModel>();

                static {
                    for (final RfidModel m : RfidModel.values()) {
                        if (modelById.get(m.getId()) != null) throw new AssertionError();
                        modelById.put(m.getId(), m);
                    }
                }
            }
        }

        public RfidDriver getRfidDriver() {
            throw new IllegalAccessError();
        }


        /**
         * 射频识别
         */
        public static abstract class UhfDriver extends BaseDriver {
            public UhfDriver() {
            }


            public abstract String getPortName();

            public abstract void setCapability(final UhfModel m);

            public abstract void start();

            public abstract UhfConfig getConfig();


            /**
             * Model ids start at 1, so no constant has id 0.
             */
            public static enum UhfModel implements Identified {
                ModelA_134k6900(1),
                ModelB_134k6830(2),
                ModelB2_134k6830(3),
                ModelC_125k6930(4),
                ModelD_134kSmcHrm20(5);

                private final int modelId;

                private UhfModel(final int id) {
                    this.modelId = id;
                }

                @Override
                public final int getId() {
                    return modelId;
                }

                static private final HashMap<Integer, UhfModel> modelById = new HashMap<Integer, UhfModel>();

                static {
                    for (final UhfModel m : UhfModel.values()) {
                        if (modelById.get(m.getId()) != null) throw new AssertionError("ID相同的配置被引入");
                        modelById.put(m.getId(), m);
                    }
                }
            }

            /**
             * Two build modes with build-in as the id 0 default.
             */
            public static enum UhfBuildMode implements Identified {
                DefaultAsBuildIn(0),
                BuildOut(1);

                private final int modeId;

                private UhfBuildMode(final int id) {
                    this.modeId = id;
                }

                @Override
                public final int getId() {
                    return modeId;
                }

                static private final HashMap<Integer, UhfBuildMode> modeById = new HashMap<Integer, UhfBuildMode>();

                static {
                    for (final UhfBuildMode m : UhfBuildMode.values()) {
                        if (modeById.get(m.getId()) != null) throw new AssertionError("ID相同的配置被引入");
                        modeById.put(m.getId(), m);
                    }
                }
            }

            /**
             * Same two-selection layout as RfidConfig, typed with the UHF enums.
             */
            public static abstract class UhfConfig {

                public abstract UhfModeSelection getModeSelection();

                public abstract UhfCapabilitySelection getCapabilitySelection();


                public static abstract class UhfModeSelection {

                    public abstract UhfBuildMode getMode();

                    public abstract void setMode(final UhfBuildMode m) throws IOException;

                    public abstract boolean isAvailable();

                    public abstract Set<UhfBuildMode> getModes();
                }

                public static abstract class UhfCapabilitySelection {

                    public abstract UhfModel getCapability();

                    public abstract void setCapability(final UhfModel m) throws IOException;

                    public abstract boolean isAvailable();

                    public abstract Set<UhfModel> getCapabilities();
                }
            }
        }

        public UhfDriver getUhfDriver() {
            throw new IllegalAccessError();
        }


        /**
         * This and the following laser, HF-B, SAM card, ID card and printer contracts are
         * identical in shape: a port descriptor, open and close, plus the shared base operations.
         */
        public static abstract class LaserRangingDriver extends BaseDriver {
            public LaserRangingDriver() {
            }


            public abstract SerialPort.Descriptor getPort();

            public abstract void open();

            public abstract void close();


        }

        public LaserRangingDriver getLaserRangingDriver() {
            throw new IllegalAccessError();
        }


        public static abstract class HfBDriver extends BaseDriver {
            public HfBDriver() {
            }


            public abstract SerialPort.Descriptor getPort();

            public abstract void open();

            public abstract void close();

        }

        /**
         * As with every accessor here, a product that does not override it throws
         * IllegalAccessError.
         */
        public  HfBDriver getHfBDriver(){
            throw new IllegalAccessError();
        }

        public static abstract class SamCardDriver extends BaseDriver {
            public SamCardDriver() {
            }


            public abstract SerialPort.Descriptor getPort();

            public abstract void open();

            public abstract void close();


        }

        public  SamCardDriver getSamCardDriver(){
            throw new IllegalAccessError();
        }


        public static abstract class LaserMeterDriver extends BaseDriver {
            public LaserMeterDriver() {
            }


            public abstract SerialPort.Descriptor getPort();

            public abstract void open();

            public abstract void close();


        }

        public  LaserMeterDriver getLaserMeterDriver(){
            throw new IllegalAccessError();
        }

        public static abstract class IdcardDriver extends BaseDriver {
            public IdcardDriver() {
            }


            public abstract SerialPort.Descriptor getPort();

            public abstract void open();

            public abstract void close();


        }

        public  IdcardDriver getIdcardDriver(){
            throw new IllegalAccessError();
        }

        public static abstract class PrinterDriver extends BaseDriver {
            public PrinterDriver() {
            }


            public abstract SerialPort.Descriptor getPort();

            public abstract void open();

            public abstract void close();


        }

        public  PrinterDriver getPrinterDriver(){
            throw new IllegalAccessError();
        }



    }

    /**
     * 内在的接口方法列表
     */
    public static abstract class DeviceDriver {
        protected DeviceDriver() {
        }

        public abstract Set<Capability> fetchCapabilities();

        public abstract boolean isEnabled();

        public abstract void reset();

        public abstract int getId();

        public abstract String getPath();

        public abstract void init();

        public abstract boolean isReady();

        public abstract void release();

        public abstract void start();

        public abstract void stop();

        /**
         * Its duplicate-id check is separate from the same-named enums in DriverSet, so reusing
         * ids 0 and 1 there does not clash.
         */
        public static enum BuildMode implements Identified {
            DefaultAsBuildIn(0),
            BuildOut(1);

            private final int modeId;

            private BuildMode(int id) {
                this.modeId = id;
            }

            @Override
            public final int getId() {
                return this.modeId;
            }

            static private final HashMap<Integer, BuildMode> modeById = new HashMap<Integer, BuildMode>();

            static {
                for (BuildMode m : BuildMode.values()) {
                    if (modeById.get(m.getId()) != null) throw new AssertionError("ID相同的配置被引入");
                    modeById.put(m.getId(), m);
                }
            }
        }

        /**
         * Deprecated constants still hold ids 0 and 2, so the duplicate check rejects any new
         * constant that reuses them.
         */
        public static enum ScannerModel implements Identified {
            @Deprecated
            DefaultTriggedByPinXorU(0),
            TriggedByPin(1),
            @Deprecated
            CilicoCz100(2),
            MotorolaSE655(3),
            MotorolaSE955(4),
            ZebraSE4710(5),
            HoneywellN3680(6),
            HoneywellN4313(7),
            NewLandEm3070(8),
            NewLandEm3096(9),
            MindeouE966(10),
            ZebraEm1350(11),
            HoneywellN6603(12),
            ZebraSE4750(13),
            NewLandEm3096_115200(14),
            ZebraSE2100(15),
            SC2D03V4(16),
            XHZC(17),
            /**
             * This id sits far outside the 0 to 17 run, so it cannot collide as scanner models are
             * added in sequence.
             */
            St908NoSelected(0xfffe);

            private final int modelId;

            private ScannerModel(int id) {
                this.modelId = id;
            }

            @Override
            public final int getId() {
                return this.modelId;
            }

            static private final HashMap<Integer, ScannerModel> modelById = new HashMap<Integer, ScannerModel>();

            static {
                for (ScannerModel m : ScannerModel.values()) {
                    if (modelById.get(m.getId()) != null) throw new AssertionError("ID相同的配置被引入");
                    modelById.put(m.getId(), m);
                }
            }
        }

        /**
         * Pairs a build-mode selection with a scanner-model selection; the capability selection
         * can also be reset.
         */
        public static abstract class DriverConfig {

            public abstract CapabilitySelection getCapabilitySelection();

            public abstract ModeSelection getModeSelection();

            public static abstract class ModeSelection {

                public abstract BuildMode getMode();

                public abstract void setMode(final BuildMode mode) throws IOException;

                public abstract boolean isAvailable();

                public abstract Set<BuildMode> getModes();
            }

            public static abstract class CapabilitySelection {

                public abstract ScannerModel getCapability();

                public abstract void setCapability(final ScannerModel m) throws IOException;

                public abstract boolean isAvailable();

                public abstract void reset();

                public abstract Set<ScannerModel> getCapabilities();
            }
        }

        public abstract DriverConfig getConfig();
    }

    /**
     * Text of the UnsupportedOperationException thrown by getInstance when no product is detected.
     */
    public static final String OUTDATED_SDK_MESSAGE_EN = "The current SDK version is too old,please contact company for updating the SDK";
    public static final String OUTDATED_SDK_MESSAGE_CN = "当前sdk版本过旧，请联系公司更新SDK";

    /**
     * Synchronized lazy creation: the first call detects the product and builds the manager, and
     * later calls return that instance; if detection gives null it throws instead of caching
     * anything, so every later call detects again.
     */
    public static synchronized ProductManager getInstance() {
        if (instance == null) {
            ProductModel m = ProductManager.detectProduct();
            if (m == null) throw new UnsupportedOperationException(OUTDATED_SDK_MESSAGE_EN);
            instance = new ProductManager(m);
        }
        return instance;
    }

    /**
     * Same detection as getInstance, but it reports an unknown product by returning false instead
     * of throwing, and returns true at once if an instance already exists.
     */
    public static synchronized boolean tryInit() {
        if (instance != null) return true;
        ProductModel m = ProductManager.detectProduct();
        if (m != null) {
            instance = new ProductManager(m);
            return true;
        } else {
            return false;
        }
    }


    /**
     * Once an instance exists it returns the cached model without reading properties again.
     * Otherwise the first matching branch wins, and null means an unrecognised product.
     */
    private static synchronized ProductModel detectProduct() {
        if (instance != null) return instance.getProduct();

        ProductModel product = null;
        String ptLabel;
        {
            // The label is trimmed and upper-cased with the English locale so matching ignores
            // case and surrounding spaces; a null or empty label becomes "" and falls through to
            // the product-name check.
            ptLabel = SystemProps.getProperty("pt.label");
            if (TextUtils.isEmpty(ptLabel)) {
                ptLabel = "";
            } else {
                ptLabel = ptLabel.trim().toUpperCase(Locale.ENGLISH);
            }
        }

        if (TextUtils.isEmpty(ptLabel)) {
            // Used only when no label is set; the name is upper-cased but not trimmed. ST309 and
            // ST317 both map to ST308, and a name matching none of these leaves the product null.
            String name = SystemProps.getProperty("ro.product.name");
            if (TextUtils.isEmpty(name)) {
                name = "";
            } else {
                name = name.toUpperCase(Locale.ENGLISH);
            }
            if (name.contains("ST308")) {
                product = ProductModel.ST308;
            } else if (name.contains("ST309")) {
                product = ProductModel.ST308;
            } else if (name.contains("ST317")) {
                product = ProductModel.ST308;
            } else if (name.contains("ST907")) {
                product = ProductModel.ST907;
            } else if (name.contains("ST917")) {
                product = ProductModel.ST917Os44WithSeiralportExpander;
            }
        } else if (ptLabel.contains("ST-T1")) {
            product = ProductModel.ST907;
        } else if (ptLabel.contains("ST-3")) {
            product = ProductModel.ST308;
        } else if (ptLabel.contains("ST-T002")) {
            // Only API levels 19 and 22 are mapped; on any other level the switch sets nothing and
            // the product stays null.
            switch (Build.VERSION.SDK_INT) {
                case 19:
                    product = ProductModel.ST917Os44WithSeiralportExpander;
                    break;
                case 22:
                    product = ProductModel.ST917Os51WithSeiralportExpander;
                    break;
            }
        } else if (ptLabel.contains("ST-T003")) {
            switch (Build.VERSION.SDK_INT) {
                case 19:
                    product = ProductModel.ST908Os44;
                    break;
                case 22:
                    product = ProductModel.ST908Os51;
                    break;
            }
        } else if (ptLabel.contains("ST-T004")) {
            product = ProductModel.ST917Os51WithoutSeiralportExpander;
        } else if (ptLabel.equals("ST-T005")) {
            product = ProductModel.ST927;
        } else if (ptLabel.equals("ST-T006")) {
            product = ProductModel.ST907V60;
        } else if (ptLabel.equals("ST-T007")) {
            product = ProductModel.ST908V20;
        } else if (ptLabel.equals("ST-T008")) {
            product = ProductModel.S917Os81Qingdao;
        } else if (ptLabel.equals("ST-T009")) {
            product = ProductModel.S917Os81Qingdao_HaixinDevice;
        } else if (ptLabel.equals("ST-T010")) {
            product = ProductModel.S917V3;
        } else if (ptLabel.equals("ST-T011")) {
            product = ProductModel.S917V6Update;
        } else if (ptLabel.equals("ST-T012")) {
            product = ProductModel.S917V9;

            // An ST-T012 device whose software version ends with "OG" is the GMS variant; a
            // missing or empty version keeps S917V9.
            String softVer = SystemProps.getProperty("ro.software.version");
            if ((!TextUtils.isEmpty(softVer)) && softVer.endsWith("OG")) {
                product = ProductModel.S917V9_GMS;
            }
        } else if (ptLabel.equals("ST-T013")) {
            product = ProductModel.S917V12;
        }

        return product;
    }


    private static ProductManager instance = null;
    private ProductModel product;
    /**
     * Static, so the control object is shared by the whole process and written only by the
     * constructor, which runs when the single instance is created.
     */
    private static PinControl driver = null;

    private ProductManager(final ProductModel product) {
        // The check rejects a null model before the switch below would dereference it.
        Checks.checkState(product != null);
        this.product = product;
        // Each product maps to one control class; every later call through getDriverSet, getDriver
        // or getCapabilities goes to the object chosen here.
        switch (product) {
            case ST907:
            case ST308:
                driver = new St907Control();
                break;
            case ST917Os44WithSeiralportExpander:
            case ST917Os51WithSeiralportExpander:
                driver = new St917SystemControl();
                break;
            case ST917Os51WithoutSeiralportExpander:
                driver = new Msm8916SystemCtl();
                break;
            case ST908Os44:
            case ST908Os51:
                driver = new PlatformPowerControl();
                break;
            case ST927:
                driver = new SystemControl();
                break;
            case ST907V60:
                driver = new PowerPinModule();
                break;
            case ST908V20:
                driver = new Sdm450SystemCtl();
                break;
            case S917Os90:
                driver = new Os90Control();
                break;
            case S917Os81Qingdao:
                driver = new Os81QingdaoControl();
                break;
            case S917Os81Qingdao_HaixinDevice:
                driver = new HaixinDeviceControl();
                break;
            case S917V3:
                driver = new Sdm450Control();
                break;
            case S917V6Update:
                // Written fully qualified because another class named Sdm450SystemCtl is imported
                // from a different package for ST908V20.
                driver = new com.ralvivan.iot.support.function.power.Sdm450SystemCtl();
                break;
            case S917V9:
                driver = new Sdm8953Ctl();
                break;
            case S917V9_GMS:
                driver = new Msm8953Ctl();
                break;
            case S917V12:
                driver = new PowerController();
                break;
            // Reached only by a ProductModel constant that has no case above.
            default:
                throw new AssertionError("Unknown product");
        }
    }

    public ProductModel getProduct() {
        return product;
    }

    /**
     * Prints the Chinese and English outdated-SDK notices to the console, in that order.
     */
    public static void showOutdatedMessage() {
        Console.print("SDK", "当前sdk版本过旧，请联系公司更新SDK");
        Console.print("SDK", OUTDATED_SDK_MESSAGE_EN);
    }


    private static boolean isSenterBrand() {
        String brand = SystemProps.getProperty("ro.product.brand");
        boolean isSenter;
        if (brand.trim().toUpperCase(Locale.ENGLISH).contains("Senter".toUpperCase(Locale.ENGLISH))) {
            isSenter = true;
        } else {
            isSenter = false;
        }
        return isSenter;
    }


    /**
     * @return 驱动对象
     */
    public DeviceDriver getDriver() {
        return driver.getDriver();
    }

    /**
     * @return 驱动集合
     */
    public final DriverSet getDriverSet() {
        return driver.getDriverSet();
    }


    public static enum DeviceType {
        External,
        BuiltIn
    }

    /**
     * Only some models are classified: the ST907, ST917 and ST908Os44 variants are external and
     * ST308 is built-in. ST908Os51 throws IllegalAccessError, and every other model throws
     * UnsupportedOperationException.
     */
    public DeviceType getDeviceType() {
        final ProductModel product = getProduct();
        switch (product) {
            case ST907:
            case ST917Os44WithSeiralportExpander:
            case ST917Os51WithSeiralportExpander:
            case ST917Os51WithoutSeiralportExpander:
            case ST908Os44:
                return DeviceType.External;
            case ST308:
                return DeviceType.BuiltIn;
            case ST908Os51:
                throw new IllegalAccessError("本产品未集成此操作，也未测试过此操作");
            default:
                throw new UnsupportedOperationException("this sdk is running in unknown product");
        }
    }
}
