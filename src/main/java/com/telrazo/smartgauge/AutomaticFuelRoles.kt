package com.telrazo.smartgauge

// Reviewed fuel table roles by table address, keyed by file hash.
val reviewedFuelRoles = mapOf(
    "44a2024bff14840b53a936b9d61cbe042096997c42b06fb5662841fa3ce82790" to mapOf(
        238448 to "main", 236418 to "idle", 248618 to "compensation"
    ),
    "a60e0c02da7959888ae56259ff62d9750df73e55b24205c0d1ed0ffb0cf51c4d" to mapOf(
        238448 to "main", 236418 to "idle", 248618 to "compensation"
    ),
    "9c9e0e7af1d344e95684a6393d4e8c53e75d347c37454b96845dedd4efdb732d" to mapOf(
        238864 to "main", 236834 to "idle", 249034 to "compensation"
    ),
    "4bae8cd8a92348e5d7559b7b411dc73c48bdf4ee52f50a87b5226ec0331740e1" to mapOf(
        238864 to "main", 236834 to "idle", 249034 to "compensation"
    ),
    "0870415b41866f6763e1f2501a903ec67606aad1357ea282692da4eece4ad687" to mapOf(
        237540 to "main", 235510 to "idle", 247702 to "compensation"
    ),
    "e415d1b450199baf5b98c28616133ddbcb620990360959ebb1adc5ea9c3b34c3" to mapOf(
        237540 to "main", 235510 to "idle", 247702 to "compensation"
    ),
    "2da2ba79a47e258917c92d1b1522bc39d3bf7c63036262520502ccb6db620be7" to mapOf(
        237688 to "main", 235658 to "idle", 247850 to "compensation"
    ),
    "53e5d6222050f7e7d530f0430187d866e271e2c604e5dcb606bb156db78db81c" to mapOf(
        237688 to "main", 235658 to "idle", 247850 to "compensation"
    ),
    "6ae2d0524ad68b90aac38d9e4ba901e141f743754e0c482b9568ff45a586f84c" to mapOf(
        237688 to "main", 235658 to "idle", 247850 to "compensation"
    ),
    "eee5c247a4ddc14796a24106490007f74ef719f1aee380beff9a9c5bd72f724c" to mapOf(
        237688 to "main", 235658 to "idle", 247850 to "compensation"
    ),
    "ff1de5eff513ba70c63a22281b8e60f27eafc012ed9780cd7907984c10c7ae99" to mapOf(
        254966 to "main", 253216 to "idle", 262004 to "compensation"
    ),
    "ee447b2603162973f7c735513e37b5e8367ffad3351be2519bfef3667c31aa6e" to mapOf(
        250474 to "main", 248724 to "idle", 257480 to "compensation"
    ),
    "8d6a408423c27bd04799d14ac2b01da162caf7dee2176c6a99788d143f97757c" to mapOf(
        250474 to "main", 248724 to "idle", 257480 to "compensation"
    ),
    "3732246ab4b2130d1bd7b23cec098b450b99d72147c3ddf264cab3facf5bec9d" to mapOf(
        249810 to "main", 248060 to "map", 256804 to "compensation", 260280 to "compensation"
    ),
    "774a0f2e19bcf227e2781a462b168ba2e228b7214608d7ebbd3abb38eea7b208" to mapOf(
        249810 to "main", 248060 to "map", 256804 to "compensation", 259930 to "compensation"
    ),
    "34473f6d1ec2a62927fe7117d3403d190964d4f987979270399adc192935a297" to mapOf(
        249810 to "main", 248060 to "map", 256804 to "compensation", 260280 to "compensation"
    ),
    "a02ac0b338c79297442c2afc118acdc0d4f495324fd3cd9b12c55b248b632419" to mapOf(
        249810 to "main", 248060 to "map", 256804 to "compensation", 259930 to "compensation"
    ),
    "c72d2460030b5c0b77dc186e93723d55f0c570cea8257a1eaff30190e45c93dc" to mapOf(
        249810 to "main", 248060 to "map", 256804 to "compensation"
    ),
    "7a3c89000e53bede8d6e83f8b1d508b7376619b0116e22efbbb5fffad046360d" to mapOf(
        250474 to "main", 248724 to "map", 257480 to "compensation"
    ),
    "5a22e3779b93829136d22758a0fa17f24c38ff2d7855bd7ee5411fd199ec05a7" to mapOf(
        250474 to "main", 248724 to "map", 257480 to "compensation", 260606 to "compensation"
    ),
    "670290b2dc4638ecec51c9733aae3aaf37543dcde3516d5149da36df8d46889f" to mapOf(
        254966 to "main", 253216 to "map", 262004 to "compensation", 265130 to "compensation"
    ),
    "91421e0c1a2631ae9c80d95740c60f7f310cad47a7473a63c61c7bc1bda51296" to mapOf(
        254966 to "main", 253216 to "map", 262004 to "compensation", 265130 to "compensation"
    ),
    "8e77bec246e1edb0fafcfba5279c8ca581dcee0a5b2f13c17b24b004abf4ba49" to mapOf(
        254966 to "main", 253216 to "map", 262004 to "compensation", 265130 to "compensation"
    ),
    "8d975aa543e14a8146e0a3b6476ae1a530870088b291800b7f16357bf5973b4b" to mapOf(
        254966 to "main", 253216 to "map", 262004 to "compensation"
    ),
    "310c6a243e155d4b847ad9a69465a185976eb0a6a4c04c01e6793584ad8cf626" to mapOf(
        254966 to "main", 253216 to "map", 262004 to "compensation", 265130 to "compensation"
    )
)

// Reviewed limiter table addresses, keyed by file hash.
val reviewedAutoLimiterAddresses = mapOf(
    "3732246ab4b2130d1bd7b23cec098b450b99d72147c3ddf264cab3facf5bec9d" to
        listOf(243340, 243608, 244060, 245952, 246222),
    "774a0f2e19bcf227e2781a462b168ba2e228b7214608d7ebbd3abb38eea7b208" to
        listOf(243340, 243608, 244060, 244426, 245952),
    "34473f6d1ec2a62927fe7117d3403d190964d4f987979270399adc192935a297" to
        listOf(243340, 243608, 244060, 245952, 246222),
    "a02ac0b338c79297442c2afc118acdc0d4f495324fd3cd9b12c55b248b632419" to
        listOf(243340, 243608, 244060, 244426, 245952),
    "c72d2460030b5c0b77dc186e93723d55f0c570cea8257a1eaff30190e45c93dc" to
        listOf(243340, 243608, 244060, 244426, 245952),
    "5a22e3779b93829136d22758a0fa17f24c38ff2d7855bd7ee5411fd199ec05a7" to
        listOf(244004, 244272, 245090, 246616, 246886),
    "91421e0c1a2631ae9c80d95740c60f7f310cad47a7473a63c61c7bc1bda51296" to
        listOf(248504, 248772, 249224, 249590, 251386),
    "8e77bec246e1edb0fafcfba5279c8ca581dcee0a5b2f13c17b24b004abf4ba49" to
        listOf(248504, 248772, 249224, 249590, 251386),
    "8d975aa543e14a8146e0a3b6476ae1a530870088b291800b7f16357bf5973b4b" to
        listOf(248504, 248772, 249224, 249590, 251116)
)
