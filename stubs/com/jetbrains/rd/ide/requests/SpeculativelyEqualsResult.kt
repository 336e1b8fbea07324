// Stand-in for the protocol-side request utilities: how a backend result compares with the
// frontend's speculative one.
package com.jetbrains.rd.ide.requests

enum class SpeculativelyEqualsResult { Equals, Equivalent, Different }
